/*
 * Runs a three-step signup screen (credentials, captcha, SMS activation code) on top of a
 * SignupViewModel. Button clicks, SMS arrivals, phone-number hint results and back presses are all
 * pushed as SignupEvent values into one PublishSubject, which the view model consumes. The view
 * model answers with view states, drawn by swapping one of three pre-built layouts into a single
 * container, and with one-shot effects that trigger error dialogs, SMS listening, confirmation
 * prompts or navigation. onCreate must create the subject before handing it to the view model and
 * before any click subscription, and the progress dialog is tracked so an unchanged message is not
 * shown twice.
 */
package com.gallavio.android.activities.signup

import android.accounts.ActionBarAccountAuthenticatorActivity
import app.display.BaseScreen
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import analytics.AnalyticsManager
import com.ethiotelecom.androidsync.R
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller.ScreenID
import com.gallavio.signup.ActivationService
import com.gallavio.signup.ConfigurationSignupSettings
import com.gallavio.signup.MobileSignupService
import com.gallavio.signup.NetworkAwareConfigUpdater
import com.gallavio.signup.SignupAnalyticsTracker
import com.gallavio.signup.SignupCredentials
import com.gallavio.signup.SignupEvent
import com.gallavio.signup.SignupViewModel
import com.gallavio.signup.SignupViewModel.Effect
import com.gallavio.signup.SignupViewModel.Effect.ActivationCodeSent
import com.gallavio.signup.SignupViewModel.Effect.CaptchaRequiredError
import com.gallavio.signup.SignupViewModel.Effect.Close
import com.gallavio.signup.SignupViewModel.Effect.ConfirmGoBack
import com.gallavio.signup.SignupViewModel.Effect.CredentialsUnavailable
import com.gallavio.signup.SignupViewModel.Effect.EmptyActivationCodeError
import com.gallavio.signup.SignupViewModel.Effect.EmptyCredentialsError
import com.gallavio.signup.SignupViewModel.Effect.GenericError
import com.gallavio.signup.SignupViewModel.Effect.InvalidActivationCodeError
import com.gallavio.signup.SignupViewModel.Effect.InvalidCaptchaError
import com.gallavio.signup.SignupViewModel.Effect.InvalidCountryCodeError
import com.gallavio.signup.SignupViewModel.Effect.InvalidPasswordError
import com.gallavio.signup.SignupViewModel.Effect.InvalidUsernameError
import com.gallavio.signup.SignupViewModel.Effect.NetworkError
import com.gallavio.signup.SignupViewModel.Effect.NotAuthorizedError
import com.gallavio.signup.SignupViewModel.Effect.RetrieveDefaultPhoneNumber
import com.gallavio.signup.SignupViewModel.Effect.SignupCompleted
import com.gallavio.signup.SignupViewModel.Effect.UsernameAlreadyExistsError
import com.gallavio.signup.SignupSmsRetriever
import com.gallavio.signup.SignupViewState
import com.gallavio.signup.SignupViewState.CaptchaViewState
import com.gallavio.signup.SignupViewState.CredentialsViewState
import com.gallavio.signup.SignupViewState.IdleViewState
import com.gallavio.signup.SignupViewState.SmsViewState
import com.gallavio.signup.SystemInfoValidationModeProvider
import com.gallavio.signup.TermsAcceptanceFlow
import com.gallavio.signup.UserCredentialsValidator
import com.gallavio.signup.VerificationCodeParser
import com.gallavio.util.Logger
import com.gallavio.util.NonFatalError
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.jakewharton.rxbinding4.view.clicks
import app.factory.ServiceProvider
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.subjects.PublishSubject
import app.dialog.PlatformLocator
import app.analytics.auth.AuthenticationReporter
import app.viewmodel.ViewModelFactories

class SignupActivity : ActionBarAccountAuthenticatorActivity(), BaseScreen {
    private lateinit var viewModel: SignupViewModel
    /**
     * Single event stream for every user and system input; it is assigned in onCreate before
     * processIntents and setUpClicks read it.
     */
    private lateinit var intents: PublishSubject<SignupEvent>

    private var container: ViewGroup? = null
    private var credentialsLayout: ViewGroup? = null
    private var captchaLayout: ViewGroup? = null
    private var smsLayout: ViewGroup? = null
    /**
     * Code returned when the progress dialog was shown, paired with its message key; null while no
     * progress dialog is up. updateProgress compares the key to skip a redundant re-show, and
     * hideProgress needs the code to dismiss it.
     */
    private var progressState: Pair<Int, String?>? = null
    /**
     * The one active SMS listener, replaced on every ActivationCodeSent effect and stopped in
     * onDestroy.
     */
    private var smsRetriever: SignupSmsRetriever? = null
    /**
     * Registered in a property initializer because activity result launchers must be registered
     * before the activity is started. Any exception while reading the number from the result is
     * logged, and then no autofill event is sent.
     */
    private val phoneNumberLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { activityResult ->
            try {
                val phoneNumber = Identity.getSignInClient(this)
                    .getPhoneNumberFromIntent(activityResult.data)
                Logger.info(TAG) { "Default phone number retrieved" }
                intents.onNext(SignupEvent.AutofillPhoneNumberEvent(phoneNumber))
            } catch (e: Exception) {
                Logger.errorWithCause(TAG, { "Failed to read default phone number" }, e)
            }
        }
    /**
     * Built once and reused for every phone number hint request.
     */
    private val phoneNumberHintRequest = GetPhoneNumberHintIntentRequest.builder().build()

    /**
     * Resolved on first use rather than at construction, so the properties below also read from
     * the controller only when first needed.
     */
    private val controller by lazy {
        AppInitializer.getInstance().controller
    }

    private val configuration by lazy {
        controller.configuration
    }

    /**
     * Used for progress dialogs, the timed go-back dialog and screen navigation.
     */
    private val displayManager by lazy {
        controller.connectionProvider
    }

    private val localization by lazy {
        controller.storage
    }

    private val dialogManager by lazy {
        PlatformLocator.getDialogs()
    }

    private val skipWelcomeScreenCustomization by lazy {
        controller.skipWelcomeScreenCustomization
    }

    override fun getScreenId() = ScreenID.SIGNUP_SCREEN_ID

    override fun getUiScreen() = this

    /**
     * super is not called; the view model decides what back means and answers with a Close or
     * ConfirmGoBack effect.
     */
    override fun onBackPressed() {
        intents.onNext(SignupEvent.CloseEvent)
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.actsignup)
        container = findViewById<View>(R.id.signup_container) as ViewGroup
        // All three step layouts are inflated once into detached LinearLayouts; switchLayout
        // attaches only one at a time, so typed field contents survive moving between steps.
        credentialsLayout = LinearLayout(this)
        captchaLayout = LinearLayout(this)
        smsLayout = LinearLayout(this)
        View.inflate(this, R.layout.vwsignupcredentials, credentialsLayout)
        View.inflate(this, R.layout.vwsignupcaptcha, captchaLayout)
        View.inflate(this, R.layout.vwsignupsms, smsLayout)
        intents = PublishSubject.create()
        // ViewModelProvider runs the factory only when no SignupViewModel exists yet for this
        // activity, so createSignupViewModel is not called again for an instance it already holds.
        viewModel = ViewModelProvider(this,
            ViewModelFactories.viewModelFactory { createSignupViewModel() }
        ).get(SignupViewModel::class.java)
        // distinctUntilChanged drops a state equal to the previous one, so repeated identical
        // states do not re-render. Being the error callback, RenderStateErrorHandler is reached
        // only once, when the subscription ends with an error.
        disposables().add(viewModel.getStates()
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ viewState ->
                render(viewState)
            }, RenderStateErrorHandler.instance)
        )
        // Effects are not deduplicated, because each one is a single action such as showing an
        // error.
        disposables().add(viewModel.getEffects()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ event ->
                handleEffect(event)
            }, EventErrorHandler.instance)
        )
        // The callback pushes a RetryEvent back into the same stream; when it is invoked is
        // decided inside the view model.
        viewModel.processIntents(intents) {
            intents.onNext(retryEvent())
        }
        setUpClicks()
        attachTouchHelper()
    }

    override fun onDestroy() {
        super.onDestroy()
        smsRetriever?.stopListening()
    }

    /**
     * Field values are read from the view holders at the moment a button is pressed, not when the
     * subscription is set up.
     */
    private fun setUpClicks() {
        credentialsLayout?.let {
            val viewHolder = CredentialsViewHolder(it)
            viewHolder.signupButtonView.clicks()
                .subscribe {
                intents.onNext(SignupEvent.SignupButtonPressedEvent(
                    SignupCredentials(
                    viewHolder.username,
                    viewHolder.password,
                    viewHolder.serverUrl,
                    viewHolder.isPhoneNumberVisible,
                    viewHolder.isCountrySpinnerEnabled,
                    viewHolder.selectedCountryCode)))
            }
        }
        captchaLayout?.let {
            val viewHolder = SignupCaptchaViewHolder(it)
            // The reload captcha button is mapped to CancelEvent.
            viewHolder.reloadCaptchaButtonView.clicks()
                .subscribe {
                intents.onNext(SignupEvent.CancelEvent)
            }
            viewHolder.continueButtonView.clicks()
                .subscribe {
                intents.onNext(
                    SignupEvent.ContinueWithCaptchaEvent(
                        viewHolder.token))
            }
        }
        smsLayout?.let {
            val viewHolder = SignupSmsWaitViewHolder(it)
            viewHolder.continueButtonView.clicks()
                .subscribe {
                intents.onNext(SignupEvent.ContinueWithActivationCodeEvent(
                    viewHolder.activationCode))
            }
        }
    }

    /**
     * Every non-idle state switches to its layout, fills it from the state, then syncs the
     * progress dialog with the state's progressMessageKey; a null key hides any progress dialog.
     */
    private fun render(viewState: SignupViewState) {
        when (viewState) {
            is IdleViewState -> {
                // no-op
            }
            is CredentialsViewState -> {
                val layout = showCredentialsLayout()
                layout?.let {
                    val viewHolder = CredentialsViewHolder(it)
                    viewHolder.setUsername(viewState.credentials.username, viewState.credentials.countryCodeSelectionVisible)
                    viewHolder.setPassword(viewState.credentials.password)
                    viewHolder.setServerUrl(viewState.credentials.serverUrl)
                    viewHolder.setCountrySpinnerEnabled(viewState.credentials.countryCodeSelectionEnabled)
                    // The default country is applied only when the state carries a non-null
                    // countryA2.
                    viewState.credentials.countryA2?.let {
                        viewHolder.setDefaultCountryByDialCode(it)
                    }
                }
                updateProgress(viewState.progressMessageKey)
            }
            is CaptchaViewState -> {
                val layout = showCaptchaLayout()
                layout?.let {
                    val viewHolder = SignupCaptchaViewHolder(it)
                    val existingCaptcha = viewHolder.captchaBitmap
                    // The token field is cleared only when a different captcha image arrives, so
                    // text typed for the current image survives re-renders that carry the same
                    // image.
                    if (existingCaptcha != viewState.captcha) {
                        viewHolder.setToken("")
                    }
                    viewHolder.setCaptchaBitmap(viewState.captcha)
                }
                updateProgress(viewState.progressMessageKey)
            }
            is SmsViewState -> {
                val layout = showSmsLayout()
                layout?.let {
                    val viewHolder = SignupSmsWaitViewHolder(it)
                    viewHolder.setPhoneNumber(viewState.credentials.username)
                }
                updateProgress(viewState.progressMessageKey)
            }
        }
    }

    /**
     * Touch watching is added to disposables(), unlike the click subscriptions.
     */
    private fun attachTouchHelper() {
        credentialsLayout?.let {
            val viewHolder = CredentialsViewHolder(it)
            disposables().add(SignupTouchHelper.watchTouches(viewHolder))
        }
    }

    private fun showCaptchaLayout(): ViewGroup? {
        Logger.info(TAG) { "Showing captcha layout" }
        return switchLayout(captchaLayout)
    }

    private fun showCredentialsLayout(): ViewGroup? {
        Logger.info(TAG) { "Showing credentials layout" }
        return switchLayout(credentialsLayout)
    }

    private fun showSmsLayout(): ViewGroup? {
        Logger.info(TAG) { "Showing sms layout" }
        return switchLayout(smsLayout)
    }

    /**
     * The container holds at most one child. If the requested layout is already its first child,
     * nothing changes; otherwise it is cleared and the layout added. Example: credentials showing
     * and captcha requested leads to removing credentials and adding captcha. A null layout leaves
     * the container empty, and a null container leaves the view tree untouched while the layout is
     * still returned for filling.
     */
    private fun switchLayout(layout: ViewGroup?): ViewGroup? {
        container?.apply {
            if (childCount > 0) {
                if (getChildAt(0) === layout) {
                    return layout
                }
                removeAllViews()
            }
            layout?.let(::addView)
        }
        return layout
    }

    private fun showCountryTooltip() {
        credentialsLayout?.let {
            val viewHolder = CredentialsViewHolder(it)
            SignupTooltips.showSignupFlagTooltip(viewHolder, this)
        }
    }

    /**
     * Error effects map to localized message keys shown in a dialog; InvalidCaptchaError and
     * CaptchaRequiredError share one message. Only GenericError logs its throwable as an error.
     */
    private fun handleEffect(effect: Effect) {
        when (effect) {
            is RetrieveDefaultPhoneNumber -> {
                Logger.info(TAG) { "Requesting default phone number" }
                requestPhoneNumber()
            }
            is CredentialsUnavailable -> {
                Logger.info(TAG) { "Showing tool-tip on country spinner" }
                showCountryTooltip()
            }
            is Close -> {
                Logger.info(TAG) { "Closing screen" }
                closeScreen()
            }
            is ConfirmGoBack -> {
                Logger.info(TAG) { "Asking confirmation to go back from sms wait" }
                confirmGoBack()
            }
            is ActivationCodeSent -> {
                Logger.info(TAG) { "Starting sms retriever" }
                startSmsRetriever()
            }
            is SignupCompleted -> {
                Logger.info(TAG) { "Signup completed!" }
                onSignupCompleted(effect.credentials)
            }
            is EmptyCredentialsError -> {
                Logger.info(TAG) { "Empty credentials!" }
                showError("signup_failed_empty_fields_message")
            }
            is UsernameAlreadyExistsError -> {
                Logger.info(TAG) { "Username already exists!" }
                showError("signup_failed_username_exists")
            }
            is InvalidUsernameError -> {
                Logger.info(TAG) { "Invalid username!" }
                showError("signup_failed_bad_phone_message")
            }
            is InvalidPasswordError -> {
                Logger.info(TAG) { "Invalid password!" }
                showError("signup_failed_bad_password_message")
            }
            is InvalidCountryCodeError -> {
                Logger.info(TAG) { "Invalid country code!" }
                showError("signup_failed_bad_country_code")
            }
            is InvalidCaptchaError -> {
                Logger.info(TAG) { "Invalid captcha!" }
                showError("signup_failed_invalid_captcha")
            }
            is CaptchaRequiredError -> {
                Logger.info(TAG) { "Captcha required!" }
                showError("signup_failed_invalid_captcha")
            }
            is EmptyActivationCodeError -> {
                Logger.info(TAG) { "Empty activation code!" }
                showError("signupscreen_error_message_empty_code")
            }
            is InvalidActivationCodeError -> {
                Logger.info(TAG) { "Invalid activation code!" }
                showError("signupscreen_error_message_invalid_code")
            }
            is NetworkError -> {
                Logger.info(TAG) { "Network error!" }
                showError("login_signin_network_error")
            }
            is NotAuthorizedError -> {
                Logger.info(TAG) { "Not authorized error!" }
                showError("signup_failed_not_authorized")
            }
            is GenericError -> {
                Logger.errorWithCause(TAG, { "Generic error!" }, effect.throwable)
                showError("signup_failed_generic_message")
            }
        }
    }

    /**
     * Example: with key "A" showing, a state with "A" returns early and the dialog stays; a state
     * with null hides "A" and shows nothing; a state with "B" hides "A" and then shows "B".
     */
    private fun updateProgress(progressResId: String?) {
        progressState?.let {
            if (it.second == progressResId) {
                return
            }
            hideProgress()
        }
        progressResId?.let(::showProgress)
    }

    private fun showProgress(progressMessageId: String) {
        Logger.info(TAG) { "Showing progress dialog" }
        // The returned code is kept so hideProgress can pass it to dismissProgressDialog later.
        val code = displayManager.getStatusCode(this, localization.getString(progressMessageId))
        progressState = code to progressMessageId
    }

    private fun hideProgress() {
        Logger.info(TAG) { "dismissing progress dialog" }
        // Does nothing when no progress dialog is tracked, so calling it twice is harmless.
        progressState?.let {
            displayManager.dismissProgressDialog(this, it.first)
            progressState = null
        }
    }

    /**
     * Asynchronous: the hint picker is launched only when the Play services task succeeds, and the
     * chosen number comes back through phoneNumberLauncher. A failed task adds no event.
     */
    private fun requestPhoneNumber() {
        val updatedTask = Identity.getSignInClient(this)
            .getPhoneNumberHintIntent(phoneNumberHintRequest)
        updatedTask.addOnSuccessListener {
            try {
                phoneNumberLauncher.launch(IntentSenderRequest.Builder(it).build())
            } catch (e: Exception) {
                Logger.errorWithCause(TAG, { "Failed to launch default phone number PendingIntent" }, e)
            }
        }
    }

    private fun showError(localizedErrorMessageId: String) {
        dialogManager.showMessage(this, localization.getString(localizedErrorMessageId))
    }

    /**
     * This activity is finished right after the tracker starts the next flow, so signup does not
     * stay behind it.
     */
    private fun goToNextScreen() {
        ServiceProvider.createStartupFlow(false, applicationContext).apply(this).apply {
            ServiceProvider.createActivityTracker().start(this@SignupActivity, this)
            this@SignupActivity.finish()
        }
    }

    /**
     * Navigation happens only from the terms flow's completion callback, after the credentials
     * have gone through terms acceptance.
     */
    private fun onSignupCompleted(activationCode: SignupCredentials) {
        val termsRepository = ServiceProvider.getTermsAndConditionsRepository(applicationContext)
        TermsAcceptanceFlow(this, termsRepository).submit(activationCode) {
            Logger.info(TAG) { "Login completed, going to next screen screen" }
            goToNextScreen()
        }
    }

    /**
     * The previous listener is stopped first so only one is ever active. An SMS from which no
     * verification code can be parsed is ignored; a parsed code is sent as the same event as
     * pressing continue on the SMS step.
     */
    private fun startSmsRetriever() {
        smsRetriever?.stopListening()
        SignupSmsRetriever(this).also {
            it.startListening { sms ->
                Logger.info(TAG) { "Received sms" }
                VerificationCodeParser.extractVerificationCode(sms)?.let { code ->
                    Logger.info(TAG) { "Received activation code" }
                    intents.onNext(SignupEvent.ContinueWithActivationCodeEvent(code))
                }
            }
        }.also {
            smsRetriever = it
        }
    }

    /**
     * Confirming sends BackEvent to the view model; there is no second callback, and the timing
     * argument is 0.
     */
    private fun confirmGoBack() {
        displayManager.showTimedDialogWithId(this,
            localization.getString("signupscreen_lblSmsWaitBackMessage"),
            { intents.onNext(SignupEvent.BackEvent) },
            null,
            0L)
    }

    /**
     * The onboarding screen follows unless skipping the welcome screen is enabled.
     */
    private fun closeScreen() {
        displayManager.showScreen(this)
        if (!skipWelcomeScreenCustomization.isSkipWelcomeScreenEnabled) {
            displayManager.goToScreen(ScreenID.ONBOARDING_SCREEN_ID)
        }
    }

    private fun createSignupViewModel(): SignupViewModel {
        return SignupViewModel(
            ConfigurationSignupSettings(configuration),
            ServiceProvider.createSignupPhoneAutofillCustomization(),
            ServiceProvider.getCountryCodeSelectionCustomization(),
            SystemInfoValidationModeProvider(controller.accountInfo),
            UserCredentialsValidator(ServiceProvider.getValidateUserClient()),
            ServiceProvider.getCaptchaManager(applicationContext),
            ActivationService(ServiceProvider.getActivateUserClient()),
            MobileSignupService(ServiceProvider.getMobileSignupClient(applicationContext)) {
                // Device info is passed as a lambda, so it is fetched only when
                // MobileSignupService calls it.
                PlatformLocator.getDeviceInfo() },
            SignupAnalyticsTracker(
                AuthenticationReporter.create(),
                AnalyticsManager.monitor),
            NetworkAwareConfigUpdater(configuration, ServiceProvider.getNetworkStatus())
        )
    }

    private fun retryEvent() = SignupEvent.RetryEvent

    /**
     * Logs and records failures of the view state stream; the "render view state" label tells
     * these apart from effect stream failures in recorded errors.
     */
    private class RenderStateErrorHandler private constructor() : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Logger.errorWithCause(TAG, { "Error!" }, error)
            NonFatalError.create(TAG, "render view state").recordException(error)
        }

        companion object {
            /**
             * The private constructor makes this shared instance the only one.
             */
            val instance = RenderStateErrorHandler()
        }
    }

    /**
     * Same handling as RenderStateErrorHandler, but labelled "render event" for the effect stream.
     */
    private class EventErrorHandler private constructor() : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Logger.errorWithCause(TAG, { "Error!" }, error)
            NonFatalError.create(TAG, "render event").recordException(error)
        }

        companion object {
            val instance = EventErrorHandler()
        }
    }

    companion object {
        /**
         * Log tag shared by the activity and both nested error handlers.
         */
        private const val TAG = "SignupActivity"
    }

}
