/*
 * Supplies the face-recognition text, analytics events and icon to an
 * ActivatableSearchSuggestionRow built around the face feature from ServiceProvider. Every text is
 * looked up by key in the Controller's storage each time it is asked for, so nothing is cached in
 * the row. toState passes the base row's state through but turns an ACTIVATABLE row into HIDDEN
 * when the remote face-recognition flag is off. The flag is read from remote configuration, or
 * from the stored remote config when that read throws.
 */
package com.gallavio.android.fragments

import android.view.View
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.BaseSource
import com.gallavio.client.ui.view.SearchSuggestionViewState
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.features.model.Feature
import com.gallavio.util.AppLogger
import app.display.BaseScreen
import app.factory.ServiceProvider
import io.reactivex.rxjava3.core.Single

/**
 * View presentation for origins
 *
 * @param facesContainer The container for the view
 * @param containerUiScreen The screen containing this row
 */
class FaceOriginThumbSuggestionRow(
    facesContainer: View,
    origin: String,
    sourcePlugin: BaseSource,
    containerUiScreen: BaseScreen
) : ActivatableSearchSuggestionRow(
    ServiceProvider.getFaceFeatureCompat(),
    facesContainer,
    origin,
    sourcePlugin,
    containerUiScreen
) {
    /**
     * Resolved on first use from the base row's container view; the application context is kept
     * rather than the view's own context.
     */
    private val appContext by lazy { container.context.applicationContext }

    override fun getActivatableMessage(): String =
        getLocalizedString("enable_face_recognition_text")

    override fun getActivatingMessage(): String =
        getLocalizedString("face_recognition_in_progress")

    override fun getActiveMessage(): String =
        getLocalizedString("enable_face_recognition_error_enabling")

    override fun getActivatedMessage(): String =
        getLocalizedString("enable_face_consent_enabling")

    override fun getFailureEvent(): Event {
        return Event.FACE_OPT_INT_DIALOG_LATER
    }

    override fun getFailureMessage(): String {
        return getLocalizedString("enable_face_consent_dialog_later")
    }

    override fun getFeatureName(): String {
        return getLocalizedString("enable_face_consent_dialog_message")
    }

    override fun getActivationEvent(): Event {
        return Event.FACE_OPT_INT_DIALOG_ENABLED
    }

    override fun getActivationSource(): String {
        return getLocalizedString("enable_face_consent_dialog_ok")
    }

    override fun getStartEvent(): Event {
        return Event.FACE_OPT_INT_DIALOG_SHOW
    }

    override fun getDialogTitle(): String {
        return getLocalizedString("enable_face_consent_dialog_title")
    }

    override fun getButtonText(): String =
        getLocalizedString("enable_face_recognition_button_text")

    override fun getImageResource(): Int =
        R.drawable.face_recognition_blue_ic

    /**
     * Only ACTIVATABLE is checked against the flag, and because of the && the flag is read only in
     * that case. For example, ACTIVATABLE with the flag false emits HIDDEN, ACTIVATABLE with the
     * flag true emits ACTIVATABLE, and any other state passes through unchanged.
     */
    override fun toState(feature: Feature): Single<SearchSuggestionViewState> {
        return super.toState(feature).map {
            if (it == SearchSuggestionViewState.ACTIVATABLE && !isRowFaceRecognitionEnabled) {
                AppLogger.info(TAG) { "Hiding section due to progressive rollout" }
                SearchSuggestionViewState.HIDDEN
            } else {
                it
            }
        }
    }

    /**
     * A getter, so remote configuration is read again on every access. Any Throwable from creating
     * or reading the configuration is logged, and the stored isFaceRecognitionEnabled value is
     * used instead.
     */
    private val isRowFaceRecognitionEnabled: Boolean
        get() = try {
            ServiceProvider.createRemoteConfiguration(appContext)
                .getBoolean(RemoteConfigKey.FaceRecognitionEnabled.key)
        } catch (t: Throwable) {
            AppLogger.errorWithCause(TAG, { "Failed to read remote config key \"face_recognition_enabled\"" }, t)
            ServiceProvider.createRemoteConfigStore(appContext).isFaceRecognitionEnabled()
        }

    /**
     * Keys are resolved when each getter runs, so a change in stored strings shows up the next
     * time the row asks for them.
     */
    private fun getLocalizedString(key: String): String =
        Controller.getInstance().storage.getString(key)

    override fun supportsMultiSelect(): Boolean = true

    companion object {
        private const val TAG = "FaceOriginThumbSuggestionRow"
    }
}
