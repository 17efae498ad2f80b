/*
 * Shows a suggestion row whose look follows the status of a user feature, and lets the user
 * activate that feature from the row. updateVisibilityFromAdapter subscribes to
 * UserFeatureManager.observe, maps each Feature through toState and pushes the result into
 * stateSubject. A stream set up at construction removes repeated states and applies each new one
 * on the main thread: it first hides everything, then shows what that state needs. The enable
 * button opens a three-button dialog. On success the row tracks an event, shows a message and
 * calls requestActivation, which shows ACTIVATING until activation ends. Subclasses supply the
 * texts, the image and the analytics events.
 */
package com.gallavio.android.fragments

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import analytics.AnalyticsManager
import com.ethiotelecom.androidsync.R.id as Id
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.BaseSource
import com.gallavio.client.ui.view.SearchSuggestionViewState
import com.gallavio.features.model.Feature
import com.gallavio.util.AppLogger
import com.gallavio.util.RxUtils
import app.display.BaseScreen
import app.display.ScreenNavigator
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import analytics.Analytics2 as AnalyticsMonitor
import app.dialog.PlatformLocator
import app.feature.UserFeatureManager

abstract class ActivatableSearchSuggestionRow(
    private val userFeatureCompat: UserFeatureManager,
    container: View,
    origin: String,
    sourcePlugin: BaseSource,
    containerUiScreen: BaseScreen,
    private val analyticsMonitor: AnalyticsMonitor = AnalyticsManager.monitor
) : OriginThumbSuggestionRow(container, origin, sourcePlugin, containerUiScreen) {

    /**
     * A PublishSubject holds no current value, so bindStateStream supplies the HIDDEN starting
     * state itself.
     */
    private val stateSubject: PublishSubject<SearchSuggestionViewState> = PublishSubject.create()
    /**
     * Kept so each call to updateVisibilityFromAdapter can dispose the previous feature
     * subscription before it starts a new one.
     */
    private var featureDisposable: Disposable? = null
    private val logTag: String = "ActivatableSearchSuggestionRow"
    /**
     * Resolved from the Controller singleton on first use, not at construction.
     */
    private val displayManager: ScreenNavigator by lazy { Controller.getInstance().getConnectionProvider() }

    /**
     * Runs during construction, so bindViews calls the abstract getImageResource and getButtonText
     * before the subclass constructor body has run.
     */
    init {
        bindStateStream()
        bindViews()
    }

    /**
     * startWithItem keeps the row hidden until the first feature state arrives.
     * distinctUntilChanged drops repeats: ACTIVATING pushed by requestActivation and then
     * ACTIVATING again from toState is applied only once.
     */
    private fun bindStateStream() {
        stateSubject
            .startWithItem(SearchSuggestionViewState.HIDDEN)
            .distinctUntilChanged()
            .doOnNext { state ->
                AppLogger.debugWith(logTag) { "$origin state changed: $state" }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ state ->
                applyViewState(state)
            }, RxUtils.logError)
    }

    /**
     * Each view is looked up with a safe call, so a layout without that id is skipped silently.
     */
    private fun bindViews() {
        container.findViewById<ImageView>(Id.search_suggestion_image)
            ?.setImageResource(getImageResource())

        container.findViewById<Button>(Id.search_suggestion_enable_button)?.apply {
            text = getButtonText()
            setOnClickListener { handleEnableClick() }
        }
    }

    private fun handleEnableClick() {
        startActivation()
    }

    /**
     * Resetting first means each branch only turns on its own parts; HIDDEN therefore leaves the
     * row fully hidden.
     */
    private fun applyViewState(state: SearchSuggestionViewState) {
        resetViews()
        when (state) {
            SearchSuggestionViewState.ACTIVE -> {
                setRowVisible(true)
                setActiveListVisible(true)
                setMoreButtonVisible(true)
            }
            SearchSuggestionViewState.ACTIVATABLE -> {
                setRowVisible(true)
                // ACTIVATABLE and IN_PROGRESS share the same message; only one of them shows the
                // enable button, and only the other shows the progress indicator.
                setContentState(true, getActivatableMessage(), true, false)
            }
            SearchSuggestionViewState.IN_PROGRESS -> {
                setRowVisible(true)
                setContentState(true, getActivatableMessage(), false, true)
            }
            SearchSuggestionViewState.ACTIVATING -> {
                setRowVisible(true)
                setContentState(true, getActivatingMessage(), false, false)
            }
            SearchSuggestionViewState.HIDDEN -> Unit
        }
    }

    /**
     * Also clears the message text to an empty string.
     */
    private fun resetViews() {
        setRowVisible(false)
        setContentState(false, "", false, false)
        setMoreButtonVisible(false)
        setActiveListVisible(false)
    }

    private fun setContentState(
        visible: Boolean,
        message: String,
        showEnableButton: Boolean,
        showProgress: Boolean
    ) {
        container.findViewById<View>(Id.search_suggestion_image_and_text_layout)
            ?.visibility = if (visible) View.VISIBLE else View.GONE

        container.findViewById<TextView>(Id.search_suggestion_message)
            ?.text = message

        container.findViewById<View>(Id.search_suggestion_enable_button)
            ?.visibility = if (showEnableButton) View.VISIBLE else View.GONE

        container.findViewById<View>(Id.search_suggestion_progress)
            ?.visibility = if (showProgress) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun setActiveListVisible(visible: Boolean) {
        container.findViewById<View>(Id.search_suggestion_active_list)
            ?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setMoreButtonVisible(visible: Boolean) {
        container.findViewById<View>(Id.search_suggestion_more_button)
            ?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Disposing first keeps a single feature stream feeding stateSubject. subscribeOn(io) moves
     * the subscription off the calling thread, and bindStateStream moves the states back to the
     * main thread.
     */
    override fun updateVisibilityFromAdapter() {
        featureDisposable?.dispose()
        featureDisposable = userFeatureCompat.observe()
            .flatMapSingle(::toState)
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .subscribe(
                { state -> stateSubject.onNext(state) },
                RxUtils.logError
            )
    }

    protected open fun refreshState() {
        updateVisibilityFromAdapter()
    }

    /**
     * An ACTIVE feature shows as ACTIVE only once the Controller has labels with this row's
     * origin; until then it stays ACTIVATING. Any status not listed becomes HIDDEN. IN_PROGRESS is
     * never produced here and can only come from an override.
     */
    protected open fun toState(feature: Feature): Single<SearchSuggestionViewState> =
        when (feature.status) {
            Feature.Status.ACTIVE -> {
                if (Controller.getInstance().labels.hasLabelsWithOrigin(origin)) {
                    Single.just(SearchSuggestionViewState.ACTIVE)
                } else {
                    Single.just(SearchSuggestionViewState.ACTIVATING)
                }
            }

            Feature.Status.ACTIVATABLE ->
                Single.just(SearchSuggestionViewState.ACTIVATABLE)

            Feature.Status.ACTIVATING ->
                Single.just(SearchSuggestionViewState.ACTIVATING)

            else ->
                Single.just(SearchSuggestionViewState.HIDDEN)
        }

    /**
     * Error path of activation: it re-subscribes to the feature status and shows the active
     * message.
     */
    private fun showMessage() {
        updateVisibilityFromAdapter()
        displayManager.showMessage(getActiveMessage())
    }

    /**
     * Does nothing unless the navigator reports pending actions. Otherwise it shows ACTIVATING
     * before activate finishes; success refreshes the state and an error goes to showMessage.
     */
    protected fun requestActivation() {
        if (displayManager.hasPendingActions()) {
            stateSubject.onNext(SearchSuggestionViewState.ACTIVATING)
            userFeatureCompat
                .activate()
                .subscribe(
                    { refreshState() },
                    { showMessage() }
                )
        }
    }

    /**
     * Does nothing without a screen. The lambdas handle success, failure and dialog completion;
     * the start event is tracked only after the dialog has been requested.
     */
    fun startActivation() {
        if (screen != null) {
            PlatformLocator.getDialogs().showThreeButtonDialog(
                screen,
                getDialogTitle(),
                getFeatureName(),
                getActivationSource(),
                { onActivateSuccess() },
                getFailureMessage(),
                { onActivateFailure() },
                null,
                null
            ) { onActivateFinished() }
            analyticsMonitor.trackEvent(getStartEvent())
        }
    }

    /**
     * Order: track the event, show the activated message, then start the activation itself.
     */
    private fun onActivateSuccess() {
        analyticsMonitor.trackEvent(getActivationEvent())
        displayManager.showMessage(getActivatedMessage())
        requestActivation()
    }

    /**
     * Re-subscribes so the row shows the feature's current status again after a failed activation.
     */
    private fun onActivateFailure() {
        analyticsMonitor.trackEvent(getFailureEvent())
        updateVisibilityFromAdapter()
    }

    /**
     * Runs when the dialog finishes and re-reads the feature status, like the failure path.
     */
    private fun onActivateFinished() {
        updateVisibilityFromAdapter()
    }

    /**
     * Subclass hooks. getButtonText and getImageResource are read once from the constructor; the
     * message getters are read on each state change.
     */
    abstract fun getButtonText(): String
    abstract fun getActivatableMessage(): String
    abstract fun getActivatingMessage(): String
    abstract fun getFailureMessage(): String
    abstract fun getImageResource(): Int
    abstract fun getDialogTitle(): String
    abstract fun getFeatureName(): String
    abstract fun getActivatedMessage(): String
    abstract fun getActivationSource(): String
    abstract fun getStartEvent(): Event
    abstract fun getActivationEvent(): Event
    abstract fun getFailureEvent(): Event
    abstract fun getActiveMessage(): String
}
