/*
 * An MVI view model that runs a signup flow from a credentials form, through local validation and
 * a server-chosen validation mode, to an optional captcha, the signup request and an optional SMS
 * activation code. The overrides chain by type: intentToActions turns a SignupEvent plus the
 * current SignupViewState into Actions, executeAction turns each Action into a stream of Result2,
 * reduce folds each Result2 into a new state, and toEffect maps some results to one-shot Effects.
 * Credentials travel inside actions and results, taken from the current view state, so later steps
 * reuse what the user entered. Progress results are emitted before each request starts, and
 * results that end a request clear that progress message.
 */
package com.gallavio.signup

import android.graphics.Bitmap
import com.gallavio.sapi.exceptions.NotAuthorizedCallException
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observable.empty
import io.reactivex.rxjava3.core.Observable.fromCallable
import io.reactivex.rxjava3.core.Observable.just
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import app.viewmodel.MviViewModel

/**
 * The constructor takes its collaborators: SignupSettings supplies the default username, password
 * and server URL, CountryCodeProvider decides how country selection is shown, SignupModeProvider
 * picks the validation mode, and SignupService, SignupCodeValidator and BitmapFetcher perform the
 * signup request, the code check and the captcha download.
 */
internal class SignupViewModel(
    private val signupDefaultCredentialsProvider: SignupSettings,
    private val signupPhoneAutofillCustomization: SignupPhoneAutofillCustomization,
    private val countryCodeSelectionCustomization: CountryCodeProvider,
    private val signupValidationModeProvider: SignupModeProvider,
    private val signupUserValidation: CredentialsValidator,
    private val signupCaptchaManager: BitmapFetcher,
    private val signupUserActivation: SignupCodeValidator,
    private val signupRequest: SignupService,
    private val signupAnalytics: SignupAnalytics,
    private val signupUtils: ConfigUpdater,
) : MviViewModel<SignupEvent, SignupViewState, SignupViewModel.Action, SignupViewModel.Result2, SignupViewModel.Effect>() {

    /**
     * Inputs to executeAction; variants that carry credentials hold a snapshot taken from the view
     * state or the event when the action was created.
     */
    sealed class Action {
        object Start : Action()
        object EnableRoaming : Action()
        data class Signup(val credentials: SignupCredentials) : Action()
        data class ContinueSignupWithActivationCode(val code: String, val credentials: SignupCredentials) : Action()
        data class ContinueSignupWithCaptcha(val captcha: String, val credentials: SignupCredentials) : Action()
        data class ReloadCaptcha(val credentials: SignupCredentials) : Action()
        data class AutofillPhoneNumber(val phoneNumber: String) : Action()
        data class BackToCredentials(val credentials: SignupCredentials) : Action()
        object CloseScreen : Action()
        object GoBackFromSmsWait : Action()
    }

    /**
     * One-shot outputs from toEffect for things the state cannot hold, such as error messages,
     * closing the screen or asking the host to read a phone number.
     */
    sealed class Effect {
        object RetrieveDefaultPhoneNumber : Effect()
        object CredentialsUnavailable : Effect()
        object EmptyCredentialsError : Effect()
        object UsernameAlreadyExistsError : Effect()
        object InvalidUsernameError : Effect()
        object InvalidPasswordError : Effect()
        object InvalidCaptchaError : Effect()
        object EmptyActivationCodeError : Effect()
        object CaptchaRequiredError : Effect()
        object InvalidActivationCodeError : Effect()
        object NetworkError : Effect()
        object NotAuthorizedError : Effect()
        object ActivationCodeSent : Effect()
        object InvalidCountryCodeError : Effect()
        object Close : Effect()
        object ConfirmGoBack : Effect()
        data class GenericError(val throwable: Throwable) : Effect()
        data class SignupCompleted(val credentials: SignupCredentials) : Effect()
    }

    /**
     * Intermediate results of actions: some replace or patch the view state, some only produce an
     * Effect, and AnalyticsSignupSucceeded and AnalyticsSignupFailed only trigger tracking in
     * reduce.
     */
    sealed class Result2 {
        data class ShowCredentials(val credentials: SignupCredentials) : Result2()
        data class SetCredentials(val credentials: SignupCredentials) : Result2()
        data class SetUsername(val username: String) : Result2()
        data class ShowCaptcha(val credentials: SignupCredentials, val captcha: Bitmap) : Result2()
        data class ShowSmsWait(val credentials: SignupCredentials) : Result2()
        object StartSigningUp : Result2()
        object SendActivationCode : Result2()
        object StartValidating : Result2()
        object StartActivating : Result2()
        object EmptyCredentials : Result2()
        object UsernameAlreadyExists : Result2()
        object InvalidUsername : Result2()
        object InvalidPassword : Result2()
        object CaptchaRequired : Result2()
        object EmptyActivationCode : Result2()
        object InvalidActivationCode : Result2()
        object InvalidCaptcha : Result2()
        object AnalyticsSignupSucceeded : Result2()
        object RetrieveDefaultPhoneNumber : Result2()
        object CredentialsUnavailable : Result2()
        object CloseScreen : Result2()
        object AskConfirmationToGoBackFromSmsWait : Result2()
        object AnalyticsSignupFailed : Result2()

        data class GenericError(val throwable: Throwable) : Result2()
        data class SignupCompleted(val credentials: SignupCredentials) : Result2()
    }

    override fun defaultState(): SignupViewState = SignupViewState.idle

    /**
     * A thrown error becomes a GenericError result, so toEffect classifies it and reduce clears
     * any progress message, as for errors reported by the services.
     */
    override fun createErrorResult(throwable: Throwable) = Result2.GenericError(throwable)

    override fun executeAction(action: Action): Observable<Result2> =
        when (action) {
            is Action.AutofillPhoneNumber -> {
                // Tracking runs as soon as the action is executed, before the returned stream is
                // subscribed.
                signupAnalytics.trackPhoneAutofillShown()
                just(Result2.SetUsername(action.phoneNumber))
            }
            is Action.BackToCredentials -> just(Result2.ShowCredentials(action.credentials))
            Action.CloseScreen -> just(Result2.CloseScreen)
            Action.EnableRoaming -> signupUtils.updateConfigurationOnConnect().toObservable()
            is Action.ContinueSignupWithActivationCode -> activateAccount(action.credentials, action.code)
            is Action.ContinueSignupWithCaptcha -> signupUser(action.credentials, action.captcha)
            Action.GoBackFromSmsWait -> just(Result2.AskConfirmationToGoBackFromSmsWait)
            // concatWith waits for the credentials stream to complete, so
            // RetrieveDefaultPhoneNumber always follows the ShowCredentials and any
            // CredentialsUnavailable result.
            Action.Start -> showCredentialsLayout().concatWith(Single.just(Result2.RetrieveDefaultPhoneNumber))
            is Action.ReloadCaptcha -> retrieveAndShowCaptcha(action.credentials)
            is Action.Signup -> validateUser(action.credentials)
                .startWithArray(Result2.SetCredentials(action.credentials), Result2.StartValidating)
        }

    /**
     * The same event maps to different actions depending on the screen now shown; credentials for
     * later steps are read from the current state instead of the event.
     */
    override fun intentToActions(intent: SignupEvent, currentViewState: SignupViewState): Observable<Action> =
        when (intent) {
            is SignupEvent.AutofillPhoneNumberEvent -> just(Action.AutofillPhoneNumber(intent.phoneNumber))
            // On the captcha or SMS screen, back returns to the credentials form with the stored
            // credentials; on any other state it closes the screen.
            SignupEvent.BackEvent -> when(currentViewState) {
                is SignupViewState.CaptchaViewState -> just(Action.BackToCredentials(currentViewState.credentials))
                is SignupViewState.SmsViewState -> just(Action.BackToCredentials(currentViewState.credentials))
                else -> just(Action.CloseScreen)
            }
            // Cancel only means something on the captcha screen, where it fetches a new captcha;
            // elsewhere it yields no action.
            SignupEvent.CancelEvent -> when (currentViewState) {
                is SignupViewState.CaptchaViewState -> just(Action.ReloadCaptcha(currentViewState.credentials))
                else -> empty()
            }
            // Unlike back, close on the SMS screen asks for confirmation instead of returning to
            // the form.
            SignupEvent.CloseEvent -> when (currentViewState) {
                is SignupViewState.CaptchaViewState -> just(Action.BackToCredentials(currentViewState.credentials))
                is SignupViewState.SmsViewState -> just(Action.GoBackFromSmsWait)
                else -> just(Action.CloseScreen)
            }
            is SignupEvent.ContinueWithCaptchaEvent -> when(currentViewState) {
                is SignupViewState.CredentialsHolder -> just(Action.ContinueSignupWithCaptcha(intent.captcha, currentViewState.credentials))
                else -> empty()
            }
            is SignupEvent.ContinueWithActivationCodeEvent -> when(currentViewState) {
                is SignupViewState.CredentialsHolder -> just(Action.ContinueSignupWithActivationCode(intent.code, currentViewState.credentials))
                else -> empty()
            }
            is SignupEvent.SignupButtonPressedEvent -> just(Action.Signup(intent.credentials))
            // Retry first reapplies the configuration and then restarts the flow, in that order,
            // since fromVarargs emits them in sequence.
            SignupEvent.RetryEvent -> {
                signupAnalytics.trackSignupScreenRetried()
                fromVarargs(Action.EnableRoaming, Action.Start)
            }
        }

    /**
     * Checks run in order and the first match returns; ShowCredentials, ShowCaptcha and
     * ShowSmsWait build a whole new state, while patching results change the state only when it
     * has the expected type and otherwise return it unchanged.
     */
    override fun reduce(
        result: Result2,
        currentViewState: SignupViewState
    ): SignupViewState {
        if (result is Result2.ShowCredentials) {
            signupAnalytics.trackSignupScreenShown()
            return SignupViewState.CredentialsViewState(result.credentials)
        }

        // Only the credentials form stores new credentials; on the captcha or SMS screen this
        // result leaves the state as it is.
        if (result is Result2.SetCredentials) {
            return (currentViewState as? SignupViewState.CredentialsViewState)?.run {
                copy(credentials = result.credentials)
            } ?: currentViewState
        }

        // Autofill replaces only the username and keeps the password, server URL and country
        // fields already in the form.
        if(result is Result2.SetUsername) {
            return (currentViewState as? SignupViewState.CredentialsViewState)?.run {
                copy(credentials = credentials.copy(username = result.username))
            } ?: currentViewState
        }

        if (result is Result2.StartValidating) {
            return (currentViewState as? SignupViewState.CredentialsViewState)?.run {
                copy(progressMessageKey = "message_please_wait")
            } ?: currentViewState
        }

        if(result is Result2.ShowCaptcha) {
            signupAnalytics.trackCaptchaScreenShown()
            return SignupViewState.CaptchaViewState(result.credentials, result.captcha)
        }

        if(result is Result2.ShowSmsWait) {
            signupAnalytics.trackSmsScreenShown()
            return SignupViewState.SmsViewState(result.credentials)
        }

        // The activation message applies only to the SMS screen, where the activation code is
        // entered.
        if(result is Result2.StartActivating) {
            return (currentViewState as? SignupViewState.SmsViewState)?.run {
                copy(progressMessageKey = "signupscreen_message_activating")
            } ?: currentViewState
        }

        // Uses the ProgressMessageHolder interface, so the signing-up message works on whichever
        // screen implements it.
        if (result is Result2.StartSigningUp) {
            return (currentViewState as? SignupViewState.ProgressMessageHolder)?.run {
                withProgressMessageKey("signup_signing_up")
            } ?: currentViewState
        }

        // Results that end a request clear the progress message
        if(result is Result2.GenericError
            || result is Result2.EmptyCredentials
            || result is Result2.UsernameAlreadyExists
            || result is Result2.InvalidUsername
            || result is Result2.InvalidPassword
            || result is Result2.CaptchaRequired
            || result is Result2.InvalidActivationCode
            || result is Result2.EmptyActivationCode
            || result is Result2.SignupCompleted
            ) {
            // For example, an InvalidUsername result while the form shows message_please_wait
            // returns the same form with a null progress key, and toEffect then raises the
            // matching error.
            return (currentViewState as? SignupViewState.ProgressMessageHolder)?.run {
                withProgressMessageKey(null)
            } ?: currentViewState
        }

        // Analytics results fall through to return the state unchanged after tracking.
        if (result is Result2.AnalyticsSignupSucceeded) {
            signupAnalytics.trackSignupSucceeded()
        }

        if (result is Result2.AnalyticsSignupFailed) {
            signupAnalytics.trackSignupFailed()
        }

        return currentViewState
    }

    /**
     * Results that only change state or drive analytics map to null, meaning no effect is
     * produced.
     */
    override fun toEffect(result: Result2): Effect? =
        when (result) {
            // The phone number request is raised only when phone autofill is enabled; otherwise
            // the Start result has no visible effect.
            Result2.RetrieveDefaultPhoneNumber ->
                if(signupPhoneAutofillCustomization.isSignupPhoneAutofillEnabled()) {
                    Effect.RetrieveDefaultPhoneNumber
                } else {
                    null
                }
            Result2.CredentialsUnavailable -> Effect.CredentialsUnavailable
            Result2.CloseScreen -> Effect.Close
            Result2.AskConfirmationToGoBackFromSmsWait -> Effect.ConfirmGoBack
            Result2.EmptyCredentials -> Effect.EmptyCredentialsError
            Result2.UsernameAlreadyExists -> Effect.UsernameAlreadyExistsError
            Result2.InvalidUsername -> Effect.InvalidUsernameError
            Result2.InvalidPassword -> Effect.InvalidPasswordError
            Result2.InvalidCaptcha -> Effect.InvalidCaptchaError
            Result2.EmptyActivationCode -> Effect.EmptyActivationCodeError
            Result2.CaptchaRequired -> Effect.CaptchaRequiredError
            Result2.InvalidActivationCode -> Effect.InvalidActivationCodeError
            Result2.SendActivationCode -> Effect.ActivationCodeSent
            is Result2.GenericError -> when (result.throwable) {
                is NotAuthorizedCallException -> Effect.NotAuthorizedError
                is IOException -> Effect.NetworkError
                else -> Effect.GenericError(result.throwable)
            }
            is Result2.SignupCompleted -> Effect.SignupCompleted(result.credentials)

            else -> null
        }

    /**
     * Username, password and server URL always come from the settings defaults; only the country
     * flags and code vary, with no country by default.
     */
    private fun buildCredentials(countryCodeVisible: Boolean, countryCodeEnabled: Boolean, country: String? = null) =
        SignupCredentials(
            signupDefaultCredentialsProvider.defaultUsername,
            signupDefaultCredentialsProvider.defaultPassword,
            signupDefaultCredentialsProvider.syncUrl,
            countryCodeVisible,
            countryCodeEnabled,
            country
        )

    private fun fetchValidationMode(forceRefresh: Boolean, serverUrl: String) =
        signupValidationModeProvider.fetchValidationMode(forceRefresh, serverUrl)

    /**
     * The captcha content is fetched on the IO scheduler, then turned into a bitmap; if
     * fetchBitmap completes empty, no ShowCaptcha is emitted and the stream just completes.
     */
    private fun retrieveAndShowCaptcha(credentials: SignupCredentials): Observable<Result2> =
        fromCallable { loadCaptcha(credentials) }
            .subscribeOn(Schedulers.io())
            .flatMapMaybe { signupCaptchaManager.fetchBitmap(it) }
            .map { captcha -> Result2.ShowCaptcha(credentials, captcha) }

    private fun loadCaptcha(credentials: SignupCredentials) =
        signupCaptchaManager.fetchContent(credentials.serverUrl)

    /**
     * Three outcomes: with several countries the field is hidden and disabled; with a single
     * country code available it is shown but fixed to that code; when none is emitted it is shown
     * editable and CredentialsUnavailable follows.
     */
    private fun showCredentialsLayout(): Observable<Result2> =
        if (!countryCodeSelectionCustomization.isSingleCountrySupported()) {
            just(Result2.ShowCredentials(buildCredentials(false, false)))
        } else {
            // switchIfEmpty only applies when the country code source completes without a value,
            // giving the editable form plus the CredentialsUnavailable effect.
            countryCodeSelectionCustomization.observeSingleCountryCode()
                .toObservable()
                .flatMap { countryCode ->
                    just<Result2>(Result2.ShowCredentials(buildCredentials(true, false, countryCode)))
                }.switchIfEmpty(
                    fromVarargs(
                        Result2.ShowCredentials(buildCredentials(true, true)),
                        Result2.CredentialsUnavailable
                    ))
        }

    /**
     * Local validation comes first; only when it reports no problem is the server's validation
     * mode fetched, with forceRefresh set to true so a fresh mode is used for each new signup.
     */
    private fun validateUser(credentials: SignupCredentials): Observable<Result2> =
        signupUserValidation.validateCredentials(credentials)
            .flatMapObservable {
                when (it) {
                    SignupEffect.NoopEffect -> fetchValidationMode(true, credentials.serverUrl)
                        .flatMapObservable { validationMode ->
                            when(validationMode) {
                                // Both captcha modes show a captcha first; the signup itself
                                // happens later, when ContinueSignupWithCaptcha reaches signupUser
                                // with the entered token.
                                SignupValidationMode.Captcha -> retrieveAndShowCaptcha(credentials)
                                SignupValidationMode.Sms -> signupWithMode(validationMode, credentials, null)
                                SignupValidationMode.None -> signupWithMode(validationMode, credentials, null)
                                SignupValidationMode.CaptchaSms -> retrieveAndShowCaptcha(credentials)
                            }
                        }
                    SignupEffect.CloseEffect -> just(Result2.EmptyCredentials)
                    SignupEffect.OpenSmsEffect -> just(Result2.InvalidPassword)
                    SignupEffect.OpenCaptchaEffect -> just(Result2.InvalidUsername)
                    SignupEffect.ShowSuccessEffect -> just(Result2.UsernameAlreadyExists)
                    is SignupEffect.GenericError -> just(Result2.GenericError(it.throwable))
                }
            }

    /**
     * Captcha modes pass the token and SMS modes request an activation code: Captcha gives (token,
     * false), Sms (null, true), CaptchaSms (token, true), None (null, false).
     */
    private fun signupWithMode(
        validationMode: SignupValidationMode,
        credentials: SignupCredentials,
        token: String?
    ): Observable<Result2> =
        when (validationMode) {
            SignupValidationMode.Captcha -> signupUserRequest(credentials, token, false)
            SignupValidationMode.Sms -> signupUserRequest(credentials, null, true)
            SignupValidationMode.CaptchaSms -> signupUserRequest(credentials, token, true)
            SignupValidationMode.None -> signupUserRequest(credentials, null, false)
        }

    /**
     * Runs after a captcha was entered, fetching the mode without forcing a refresh, so the mode
     * already used for showing the captcha decides how the token is sent.
     */
    private fun signupUser(credentials: SignupCredentials, token: String): Observable<Result2> =
        fetchValidationMode(false, credentials.serverUrl)
            .flatMapObservable { validationMode ->
                signupWithMode(validationMode, credentials, token)
            }

    /**
     * startWith subscribes its stream before the request, so StartSigningUp, plus
     * SendActivationCode when a code is requested, is emitted first and shows progress and the
     * code-sent notice.
     */
    private fun signupUserRequest(
        credentials: SignupCredentials,
        token: String?,
        sendActivationCode: Boolean
    ): Observable<Result2> =
        signupRequest.signup(credentials, token, sendActivationCode)
            .flatMapObservable {
                // Most failures return to the credentials form with the same credentials, raise an
                // error effect and track a failed signup; a generic error keeps the current
                // screen.
                when (it) {
                    is SignupRequestResult.EmailTaken -> fromVarargs(
                        Result2.ShowCredentials(credentials),
                        Result2.UsernameAlreadyExists,
                        Result2.AnalyticsSignupFailed
                    )
                    is SignupRequestResult.InvalidInput -> fromVarargs(
                        Result2.ShowCredentials(credentials),
                        Result2.InvalidUsername,
                        Result2.AnalyticsSignupFailed
                    )
                    is SignupRequestResult.UsernameTaken -> fromVarargs(
                        Result2.ShowCredentials(credentials),
                        Result2.InvalidPassword,
                        Result2.AnalyticsSignupFailed
                    )
                    is SignupRequestResult.ServiceUnavailable -> fromVarargs(
                        Result2.ShowCredentials(credentials),
                        Result2.InvalidCaptcha,
                        Result2.AnalyticsSignupFailed
                    )
                    is SignupRequestResult.GenericError -> fromVarargs(
                        Result2.GenericError(it.throwable),
                        Result2.AnalyticsSignupFailed
                    )
                    is SignupRequestResult.Success ->
                        if (sendActivationCode) {
                            // With an activation code requested, success only opens the SMS wait
                            // screen; completion happens later in activateAccount.
                            fromVarargs(Result2.ShowSmsWait(credentials))
                        } else {
                            fromVarargs(
                                Result2.SignupCompleted(credentials),
                                Result2.AnalyticsSignupSucceeded
                            )
                        }

                    is SignupRequestResult.NeedsVerification ->
                        retrieveAndShowCaptcha(credentials)
                            .concatWith(fromVarargs(Result2.CaptchaRequired, Result2.AnalyticsSignupFailed))
                }
            }
            .startWith(
                if (sendActivationCode) {
                    fromVarargs(Result2.StartSigningUp, Result2.SendActivationCode)
                } else {
                    fromVarargs(Result2.StartSigningUp)
                }
            )

    /**
     * StartActivating is emitted before the code check, showing the activating message on the SMS
     * screen; only a successful check completes the signup and tracks success.
     */
    private fun activateAccount(credentials: SignupCredentials, code: String): Observable<Result2> =
        signupUserActivation.validateSignupCode(credentials.username, code, credentials.serverUrl)
            .flatMapObservable {
                when (it) {
                    is SignupResult.DismissedResult -> just(Result2.EmptyActivationCode)
                    is SignupResult.CancelledResult -> just(Result2.InvalidActivationCode)
                    is SignupResult.GenericError -> just(Result2.GenericError(it.throwable))
                    is SignupResult.SuccessResult -> fromVarargs(
                        Result2.SignupCompleted(credentials),
                        Result2.AnalyticsSignupSucceeded
                    )
                }
            }
            .startWithItem(Result2.StartActivating)
}
