/*
 * Runs the onboarding screen as an MVI pipeline: a SignInFlow intent becomes one or more Actions,
 * each Action runs into a stream of OnboardingResults, reduce folds those results into
 * OnboardingViewState, and toEffect maps them to one-off OnboardingEffects. A LoginFlow intent
 * fills the state with four highlight slides and both sign-in buttons, records a screen-view
 * event, and checks the account flags in Configuration. The two button intents turn the sign-in
 * source's navigation destination into a screen or activity result, followed by a NoOpResult.
 */
package onboarding

import analytics.Analytics2
import android.content.Intent
import com.gallavio.analytics.constants.Event
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import app.localization.MessageResolver
import app.viewmodel.MviViewModel

class OnboardingViewModel(
    private val assetsDrawables: OnboardingAssetsDrawables,
    private val signInOptionsHandler: SignInDialogSource,
    private val localization: MessageResolver,
    private val configuration: Configuration,
    private val analytics: Analytics2
) : MviViewModel<SignInFlow, OnboardingViewState, OnboardingViewModel.Action, OnboardingViewModel.OnboardingResult, OnboardingViewModel.OnboardingEffect>() {

    override fun defaultState(): OnboardingViewState = OnboardingViewState()

    /**
     * One-shot outputs built only by toEffect. NoEffect is the counterpart of NoOpResult, so it is
     * a real emission rather than a null.
     */
    sealed class OnboardingEffect {
        data class StartActivity(val intent: Intent) : OnboardingEffect()
        data class ShowScreen(val screenId: Controller.ScreenID, val params: Map<String, Any>?) : OnboardingEffect()
        data class GenericError(val throwable: Throwable) : OnboardingEffect()
        object AccountDisabled : OnboardingEffect()
        object AccountDeleted : OnboardingEffect()
        object NoEffect : OnboardingEffect()
    }

    /**
     * LoginFlow yields LoadHighlights and then CheckAccountStatus. SignInPrimaryButtonPressed maps
     * to the primary action, and OAuthFlow maps to the secondary one.
     */
    sealed class Action {
        object LoadHighlights : Action()
        object CheckAccountStatus : Action()
        object SignInPrimaryButtonPressed : Action()
        object SignInSecondaryButtonPressed : Action()
    }
    /**
     * ShowData is the only result that changes state. SendAnalytics calls the tracker from inside
     * reduce and returns the state unchanged. All other results matter only through toEffect.
     */
    sealed class OnboardingResult {
        object NoOpResult : OnboardingResult()
        data class ShowData(val highlights: Highlights, val signInPrimaryButton: SignInButton, val signInSecondaryButton: SignInButton) : OnboardingResult()
        data class ShowScreen(val screenId: Controller.ScreenID, val params: Map<String, Any>?) : OnboardingResult()
        data class StartActivity(val intent: Intent) : OnboardingResult()
        data class GenericError(val throwable: Throwable) : OnboardingResult()
        /**
         * The event is tracked each time reduce handles this result, so a LoginFlow intent fires
         * ONBOARDING_SCREEN once.
         */
        data class SendAnalytics(val event: Event): OnboardingResult()
        object UserDisabled : OnboardingResult()
        object UserDeleted : OnboardingResult()
    }

    /**
     * Each slide pairs a drawable id from OnboardingAssetsDrawables with a localized title, as
     * built by buildHighlights.
     */
    data class Highlights(
        val introSlide: Slide,
        val flashSlide: Slide,
        val searchSlide: Slide,
        val potdSlide: Slide
    )

    data class Slide(
        val imageResId: Int,
        val title: String
    )

    /**
     * Wraps a failure as a result so toEffect turns it into a GenericError effect; the state is
     * not touched because reduce's else branch returns it as is.
     */
    override fun createErrorResult(throwable: Throwable): OnboardingResult.GenericError = OnboardingResult.GenericError(throwable)

    //------------------
    //--- INTENTTOACTIONS Reaction to what user is doing with the view
    //------------------

    override fun intentToActions(intent: SignInFlow, currentViewState: OnboardingViewState): Observable<Action> =
        when (intent) {
            is SignInFlow.LoginFlow -> fromVarargs(Action.LoadHighlights, Action.CheckAccountStatus)
            is SignInFlow.SignInPrimaryButtonPressed -> Observable.just(Action.SignInPrimaryButtonPressed)
            is SignInFlow.OAuthFlow -> Observable.just(Action.SignInSecondaryButtonPressed)
        }

    //-------------
    //--- ACTIONTORESULT What to do when action has been decided
    //------------

    override fun executeAction(action: Action): Observable<OnboardingResult> =
        when (action) {
            is Action.LoadHighlights -> fromVarargs(
                OnboardingResult.ShowData(
                    highlights = buildHighlights(),
                    signInPrimaryButton = signInOptionsHandler.primaryButton,
                    signInSecondaryButton = signInOptionsHandler.secondaryButton
                ),
                OnboardingResult.SendAnalytics(Event.ONBOARDING_SCREEN)
            )
            is Action.CheckAccountStatus -> checkUserState()
            is Action.SignInPrimaryButtonPressed -> fromVarargs(signInOptionsHandler.loginDestination.mapSignInResult(), OnboardingResult.NoOpResult)
            is Action.SignInSecondaryButtonPressed -> fromVarargs(signInOptionsHandler.secondaryDestination.mapSignInResult(), OnboardingResult.NoOpResult)
        }

    //-------------
    //--- REDUCT What to do when result has been extracted
    //------------

    override fun reduce(result: OnboardingResult, currentViewState: OnboardingViewState): OnboardingViewState = when (result) {
        is OnboardingResult.ShowData -> currentViewState.copy(
            highlights = result.highlights,
            signInPrimaryButton = result.signInPrimaryButton,
            signInSecondaryButton = result.signInSecondaryButton
        )
        is OnboardingResult.SendAnalytics -> sendAnalytics(result.event).let{currentViewState}
        else -> currentViewState
    }


    /**
     * ShowData and SendAnalytics fall to the else branch and give null, so they produce no effect.
     * A button press gives a navigation effect and then NoEffect, in that order, because
     * executeAction emits the mapped result before NoOpResult.
     */
    override fun toEffect(result: OnboardingResult): OnboardingEffect? = when (result) {
        is OnboardingResult.GenericError -> OnboardingEffect.GenericError(result.throwable)
        is OnboardingResult.ShowScreen -> OnboardingEffect.ShowScreen(result.screenId, result.params)
        is OnboardingResult.UserDisabled -> OnboardingEffect.AccountDisabled
        is OnboardingResult.UserDeleted -> OnboardingEffect.AccountDeleted
        is OnboardingResult.StartActivity -> OnboardingEffect.StartActivity(result.intent)
        is OnboardingResult.NoOpResult -> OnboardingEffect.NoEffect
        else -> null
    }

    //--------------------
    //utility
    //--------------------

    private fun sendAnalytics(event: Event) {
        // Runs during reduction, so tracking happens on whatever thread reduce is called on.
        analytics.trackEvent(event)
    }

    /**
     * Copies the screen id with its params, or the intent, unchanged into the matching result. The
     * when has no else, so each NavigationAction case needs its own branch here.
     */
    private fun NavigationAction.mapSignInResult(): OnboardingResult = when (this) {
        is NavigationAction.ShowScreen -> OnboardingResult.ShowScreen(screenId, params)
        is NavigationAction.StartActivity -> OnboardingResult.StartActivity(intent)
    }

    /**
     * The checks run in order, so when both flags are set only UserDisabled is emitted. When
     * neither is set the empty stream means CheckAccountStatus yields no result, no state change
     * and no effect.
     */
    private fun checkUserState(): Observable<OnboardingResult> = when {
        configuration.isSubscriptionExpired -> Observable.just(OnboardingResult.UserDisabled)
        configuration.isFullSyncRequired -> Observable.just(OnboardingResult.UserDeleted)
        else -> Observable.empty()
    }

    /**
     * Titles are resolved through MessageResolver on every LoadHighlights, so they follow the
     * current localization each time the login flow starts.
     */
    private fun buildHighlights() = Highlights(
        introSlide = Slide(assetsDrawables.introResId, localization.getString("onboarding_intro_slide_title")),
        flashSlide = Slide(assetsDrawables.flashbackResId, localization.getString("onboarding_flashback_slide_title")),
        searchSlide = Slide(assetsDrawables.searchResId, localization.getString("onboarding_search_slide_title")),
        potdSlide = Slide(assetsDrawables.potdResId, localization.getString("onboarding_potd_slide_title"))
    )
}
