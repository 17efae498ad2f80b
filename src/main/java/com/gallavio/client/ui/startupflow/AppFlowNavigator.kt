/*
 * Picks the startup phase that follows a given screen. findNextPhase maps the current screen ID to
 * a phase, finds that phase in the fixed phaseOrder list and returns the first later phase that
 * shouldShowPhase accepts. shouldShowPhase decides each phase from configuration flags,
 * customization settings and toggles. For the terms and purchase phases it blocks on RxJava
 * Singles. HOME is last in the list and is always accepted, so the search finds a phase unless the
 * purchase check throws.
 */
package com.gallavio.client.ui.startupflow

import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.BackupModeSelectionCustomization
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.FeatureToggle
import com.gallavio.client.controller.SkipWelcomeScreenCustomization
import com.gallavio.client.customization.Customization
import com.gallavio.util.AppLogger
import io.reactivex.rxjava3.core.Single
import functional.BundleSupplier
import terms.TermsRepository

class AppFlowNavigator(
    private val configuration: Configuration,
    private val customization: Customization,
    private val skipWelcomeScreenCustomization: SkipWelcomeScreenCustomization,
    private val backupModeSelectionCustomization: BackupModeSelectionCustomization,
    private val emailRequestScreenCustomization: FeatureToggle,
    private val checker: BundleSupplier<Single<Boolean>>,
    private val termsAndConditionsRepository: TermsRepository,
) {

    /**
     * Rebuilt on every access. The order of this list, not the enum's declaration order, defines
     * the flow. SPLASH sits before UNDEFINED, so unmapped screens resume right after the splash
     * phase.
     */
    private val phaseOrder: List<StartupPhase>
        get() {
            return listOf(
                StartupPhase.SPLASH,
                StartupPhase.UNDEFINED,
                StartupPhase.LOGIN,
                StartupPhase.OAUTH_LOGIN,
                StartupPhase.MOBILE_CONNECT_LOGIN,
                StartupPhase.ONBOARDING,
                StartupPhase.EMAIL_REQUEST,
                StartupPhase.TERMS_OF_SERVICE,
                StartupPhase.PURCHASE_SINGLE_PLAN,
                StartupPhase.SELECT_DEVICE_BACKUP,
                StartupPhase.HOME,
            )
        }

    private val hasAcceptedTerms: Boolean
        get() {
            // Read fresh each time TERMS_OF_SERVICE is checked. blockingGet waits on the calling
            // thread, and an error counts as not accepted, so the terms phase is then shown.
            val result: Boolean = termsAndConditionsRepository
                .isAccepted()
                .onErrorReturn { false }
                .blockingGet()
            AppLogger.info("AppFlowNavigator") { "terms and conditions from repository: $result" }
            return result
        }

    fun findNextPhase(currentScreen: Controller.ScreenID): StartupPhase {
        // Screens not listed here become UNDEFINED, so the search starts at LOGIN.
        val currentPhase = when (currentScreen) {
            Controller.ScreenID.SPLASH_SCREEN_ID -> StartupPhase.SPLASH

            Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID -> StartupPhase.TERMS_OF_SERVICE

            Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID -> StartupPhase.EMAIL_REQUEST

            Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID -> StartupPhase.SELECT_DEVICE_BACKUP

            // Every authentication screen maps to ONBOARDING, so the search resumes at
            // EMAIL_REQUEST and skips all login phases.
            Controller.ScreenID.LOGIN_SCREEN_ID,
            Controller.ScreenID.SIGNUP_SCREEN_ID,
            Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID,
            Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN,
            Controller.ScreenID.ONBOARDING_SCREEN_ID,
            -> StartupPhase.ONBOARDING

            else -> StartupPhase.UNDEFINED
        }

        var currentIndex = phaseOrder.indexOf(currentPhase)

        if (currentIndex < 0) {
            // if phase not in list, make it as placed after splash screen .
            currentIndex = phaseOrder.indexOf(StartupPhase.UNDEFINED)
        }

        // first throws if nothing matches, but HOME is at the end. Example: the splash screen has
        // index 0, so the search starts at UNDEFINED, rejects it, then tests LOGIN.
        return phaseOrder
            .subList(currentIndex + 1, phaseOrder.size)
            .first(::shouldShowPhase)
    }

    /**
     * first calls this one phase at a time, so the checks for later phases, including the blocking
     * ones, run only after every earlier candidate was rejected.
     */
    private fun shouldShowPhase(phase: StartupPhase): Boolean {
        return when (phase) {
            StartupPhase.UNDEFINED -> false
            StartupPhase.HOME -> true
            StartupPhase.SPLASH -> true

            StartupPhase.TERMS_OF_SERVICE ->
                !hasAcceptedTerms

            StartupPhase.EMAIL_REQUEST ->
                emailRequestScreenCustomization.isEnabled() &&
                    configuration.isEmailRequestPending

            // Blocks on the checker's Single. An error is logged, then rethrown by blockingGet out
            // of findNextPhase.
            StartupPhase.PURCHASE_SINGLE_PLAN ->
                checker
                    .get()
                    .doOnError { t: Throwable ->
                        AppLogger.errorWithCause(
                            "AppFlowNavigator",
                            {
                                "error checking if we need to show purchase screen"
                            },
                            t,
                        )
                    }
                    .blockingGet()

            // Default auth type 0 goes straight to login only when credentials are pending and
            // either the welcome screen is skipped or a forced logout is pending.
            StartupPhase.LOGIN ->
                configuration.isCredCheckPending &&
                    (customization.getDefaultAuthType() == 0) &&
                    (skipWelcomeScreenCustomization.isSkipWelcomeScreenEnabled || configuration.isForcedLogoutPending)

            // Auth type 1 splits by OAuth screen type: WEBVIEW goes here and MOBILECONNECT goes to
            // the next phase. Both need the welcome screen to be skipped.
            StartupPhase.OAUTH_LOGIN ->
                configuration.isCredCheckPending &&
                    (customization.getDefaultAuthType() == 1) &&
                    customization.getOAuthLoginScreenType() == Customization.OAuthLoginScreenType.WEBVIEW &&
                    skipWelcomeScreenCustomization.isSkipWelcomeScreenEnabled

            StartupPhase.MOBILE_CONNECT_LOGIN ->
                configuration.isCredCheckPending &&
                    (customization.getDefaultAuthType() == 1) &&
                    customization.getOAuthLoginScreenType() == Customization.OAuthLoginScreenType.MOBILECONNECT &&
                    skipWelcomeScreenCustomization.isSkipWelcomeScreenEnabled

            // When the welcome screen is not skipped, pending credentials lead here, unless LOGIN
            // already matched through a pending forced logout.
            StartupPhase.ONBOARDING ->
                !skipWelcomeScreenCustomization.isSkipWelcomeScreenEnabled &&
                    configuration.isCredCheckPending

            StartupPhase.SELECT_DEVICE_BACKUP ->
                backupModeSelectionCustomization.isBackupModeSelectionActive()
        }
    }

    /**
     * The navigation sequence comes from phaseOrder, not from this declaration order.
     */
    enum class StartupPhase {
        HOME,
        UNDEFINED,
        TERMS_OF_SERVICE,
        SPLASH,
        LOGIN,
        OAUTH_LOGIN,
        MOBILE_CONNECT_LOGIN,
        ONBOARDING,
        EMAIL_REQUEST,
        PURCHASE_SINGLE_PLAN,
        SELECT_DEVICE_BACKUP,
    }

    companion object
}
