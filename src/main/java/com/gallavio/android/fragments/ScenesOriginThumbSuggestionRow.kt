/*
 * Supplies the scenes and themes text, analytics events and icon to an
 * ActivatableSearchSuggestionRow built around the scenes feature from ServiceProvider.
 * refreshState first starts the tagging job runner's init and then updates the row's visibility.
 * toState hides an ACTIVATABLE row only when two things are both true: the remote tagging flag is
 * off, and account info reports syveBexEnabled. The account-info Single is assembled once per row,
 * and the remote flag is read again on each check.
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
import com.gallavio.util.RxUtils
import app.display.BaseScreen
import app.factory.ServiceProvider
import io.reactivex.rxjava3.core.Single

/**
 * View presentation for origins
 *
 * @param containerView The container for the view
 * @param screen The screen containing this row
 */
class ScenesOriginThumbSuggestionRow(
    containerView: View,
    origin: String,
    sourcePlugin: BaseSource,
    screen: BaseScreen
) : ActivatableSearchSuggestionRow(
    ServiceProvider.getScenesFeatureCompat(),
    containerView,
    origin,
    sourcePlugin,
    screen
) {
    /**
     * Uses the constructor's view directly and is resolved on first access.
     */
    private val appContext by lazy { containerView.context.applicationContext }

    /**
     * The init call subscribes with an empty success action, so its result is not used here. Its
     * errors only reach RxUtils.logError.
     */
    override fun refreshState() {
        initTagging()
        updateVisibilityFromAdapter()
    }

    override fun getActivatableMessage(): String =
        getLocalizedString("enable_scenes_text")

    override fun getActivatingMessage(): String =
        getLocalizedString("scenes_recognition_in_progress")

    override fun getActiveMessage(): String =
        getLocalizedString("enable_scenes_error_enabling")

    override fun getActivatedMessage(): String =
        getLocalizedString("enable_themes_consent_enabling")

    override fun getFailureEvent(): Event {
        return Event.THEME_OPT_INT_DIALOG_LATER
    }

    override fun getFailureMessage(): String {
        return getLocalizedString("enable_themes_consent_dialog_later")
    }

    override fun getFeatureName(): String {
        return getLocalizedString("enable_themes_consent_dialog_message")
    }

    override fun getActivationEvent(): Event {
        return Event.THEME_OPT_INT_DIALOG_ENABLED
    }

    override fun getActivationSource(): String {
        return getLocalizedString("enable_themes_consent_dialog_ok")
    }

    override fun getStartEvent(): Event {
        return Event.THEME_OPT_INT_DIALOG_SHOW
    }

    override fun getDialogTitle(): String {
        return getLocalizedString("enable_themes_consent_dialog_title")
    }

    override fun getButtonText(): String =
        getLocalizedString("enable_scenes_button_text")

    override fun getImageResource(): Int =
        R.drawable.custom_smart_albums

    /**
     * flatMap is used because the account-info check is itself a Single. For example, ACTIVATABLE
     * with the flag false and syveBexEnabled true becomes HIDDEN, while syveBexEnabled false or
     * null keeps it ACTIVATABLE. When the flag is true or the state is not ACTIVATABLE, the state
     * passes through without subscribing to account info, and an error from account info reaches
     * the returned Single.
     */
    override fun toState(feature: Feature): Single<SearchSuggestionViewState> {
        return super.toState(feature).flatMap {
            if (it == SearchSuggestionViewState.ACTIVATABLE && !isRowTaggingEnabled) {
                isSyveBexEnabledFromSystemInfo.flatMap { isTaggingConfiguredInProjectsJson ->
                    if (isTaggingConfiguredInProjectsJson) {
                        AppLogger.info(TAG) { "Hiding section due to progressive rollout" }
                        Single.just(SearchSuggestionViewState.HIDDEN)
                    } else {
                        Single.just(it)
                    }
                }
            } else {
                Single.just(it)
            }
        }
    }

    /**
     * Re-read on every access. Any Throwable from creating or reading remote configuration is
     * logged, and the stored isTaggingEnabled value is used instead.
     */
    private val isRowTaggingEnabled: Boolean
        get() = try {
            ServiceProvider.createRemoteConfiguration(appContext)
                .getBoolean(RemoteConfigKey.TaggingEnabled.key)
        } catch (t: Throwable) {
            AppLogger.errorWithCause(TAG, { "Failed to read remote config key \"tagging_enabled\"" }, t)
            ServiceProvider.createRemoteConfigStore(appContext).isTaggingEnabled()
        }

    /**
     * Keys are looked up at call time in the Controller's storage, so nothing is cached in the
     * row.
     */
    private fun getLocalizedString(key: String): String =
        Controller.getInstance().storage.getString(key)

    /**
     * The Single is built once per row. A missing syveBexEnabled counts as false, which
     * keeps the row from being hidden.
     */
    private val isSyveBexEnabledFromSystemInfo:
            Single<Boolean> by lazy {
        // accountInfo is taken from the Controller only once, when the lazy first runs, and the
        // same Single is reused by every later toState call.
        val systemInfoRepository = Controller.getInstance().accountInfo
        systemInfoRepository
            .get(false)
            .map { it.syveBexEnabled ?: false }
    }

    /**
     * Runs on every refreshState, so the runner is created and init is called again each time the
     * row refreshes.
     */
    private fun initTagging() {
        ServiceProvider.createTaggingJobRunner(container.context.applicationContext).init().subscribe(
            RxUtils.emptyAction,
            RxUtils.logError
        )
    }

    companion object {
        private const val TAG = "ScenesOriginThumbSuggestionRow"
    }
}
