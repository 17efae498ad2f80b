/*
 * Logs a user in on a background thread and routes the outcome to success, subscription,
 * disabled-user or error handling. startLogin clears the stored validation key and starts a
 * LoginThread, whose performLogin signs in through SapiSyncSettings and then calls
 * runSubscriptionFlow, resetSession and handleLoginSuccess in that order; any exception on that
 * path, including one thrown from handleLoginSuccess, ends in handleLoginFailure. A single
 * progress dialog id is shared by the login thread and the result handlers, and synchronized
 * methods guard it. Protected factory methods supply the profile helper, sync client, plan manager
 * and thread, so subclasses can substitute them.
 */
package com.gallavio.client.controller;

import app.account.SubscriptionHandler;
import app.account.SubscriptionState;
import app.display.BaseScreen;
import app.display.DialogScreen;
import app.display.ScreenNavigator;
import app.bus.MessageBus;
import app.dialog.DialogHelper;
import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;
import app.localization.MessageResolver;
import app.localization.SapiErrorMapper;
import app.network.SapiKeyStore;
import app.plugins.SourceManager;
import app.store.BaseStore;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.domain.profile.ProfileData;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import analytics.AnalyticsManager;

import auth.AuthManager;

import tracking.AnalyticsParams;

import java.util.Optional;

public abstract class AuthenticationController {

    protected final MessageResolver resources;
    protected final Configuration configuration;
    protected final Customization customization;
    protected final ScreenNavigator uiNavigator;
    protected final SourceManager modelSettings;
    /**
     * May be null, in which case performLogin skips the network check and tries the login anyway.
     */
    protected FeatureFlags networkChecker;
    protected BaseScreen screen;
    /**
     * Taken from PlatformLocator in the constructor and used only by cancelLoginTask, through
     * getLoginTask.
     */
    protected UserDataDeleter loginSession;

    private final DialogHelper errorDisplayer;
    /**
     * Runs when a login fails with HTTP-403; if the constructor gets no callback, it defaults to
     * handleDisabledUser.
     */
    private OperationCallback logoutAction;
    protected final Controller controller;
    protected final LoginListener listener;
    protected final BaseStore preferences;

    /**
     * Empty unless setTermsTask is called; when present, handleLoginSuccess runs it before closing
     * the screen and can stop there.
     */
    protected Optional<AcceptTermsAndConditionsTaskI> termsTask = Optional.empty();

    /**
     * Executes a user login.
     *
     */
    protected class LoginThread extends Thread {

        /**
         * Replaces any progress dialog already showing with the localized logging-in message.
         */
        private void showLoggingInMessage() {
            Logger.info(TAG_LOG, () -> loginStartedMessage());
            final String msg = resources.getString("logging_in_message");
            showLoginProgress(msg);
        }

        protected void resetSession() {
            new LanguageReporter(controller).handleLanguageStatus(false);
        }

        @Override
        public void run() {
            performLogin();
        }

        /**
         * The network check happens before the try block, so when it fails the log level is never
         * changed and no progress dialog is opened.
         */
        public void performLogin() {
            //
            // Checks the network status. If the network is not available,
            // displays an error message and returns.
            //
            FeatureFlags service = networkChecker;
            if (service != null && !service.isCloudEnabled()) {
                final String msg = resources.getString("login_signin_network_error");
                showError(msg);
                return;
            }
            try {
                // Changes the log level and keeps a backup; the finally block restores it on
                // success, failure or exception alike.
                configuration.setLogLevelWithBackup(3);
                // Get the user id of the profile saved so far
                ProfileHelper prof = getProfileHelper();
                // Read before login so it can be compared with the profile id the login returns.
                String oldUserId = prof.getUserId();

                showLoggingInMessage();

                SapiSyncSettings sapiSyncSettings = createSyncClient();
                sapiSyncSettings.login();

                // After do sign-in, refresh the profile
                ProfileData profile = prof.getProfile();

                AuthManager authManager = configuration.buildSyncConfig();

                // Basic authentication reports its credential token to analytics; every other mode
                // reports the profile's user id.
                final String accountIdForAnalytics = authManager.isBasic() ? authManager.getCredentials().getToken()
                        : profile.getUserId();

                // Only OAuth2 logins with both ids known can flag an account change; for example
                // old id "a" and new id "b" set the flag, while a null old id (first login) does
                // not.
                if (configuration.buildSyncConfig().isOAuth2() && oldUserId != null &&
                       profile.getUserId() != null && !oldUserId.equals(profile.getUserId())) {
                    // sign-in on a different account
                    configuration.setLoginAccountChanged(true);
                    configuration.notifyChanged();
                }

                // Reset the credentials check pending flag
                configuration.setCredCheckPending(false);

                //
                // The login was successful, check subscription
                //
                runSubscriptionFlow();

                //
                // Update the session data
                //
                resetSession();

                //
                // Perform a set of tasks that must be performed after the login
                // operation was successful.
                //
                handleLoginSuccess(accountIdForAnalytics);

            } catch (SapiException sapiException) {
                // Failure handling runs first, so a 403 already shows the disabled-user handling
                // and clears progress before the logout trigger goes on the bus.
                handleLoginFailure(sapiException);
                if ("HTTP-403".equals(sapiException.getCode())) {
                    Logger.debugWith(TAG_LOG, () -> forbiddenMessage());
                    MessageBus.getInstance().post(new LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDisabled));
                }
            } catch (Exception e) {
                //
                // Some error occurred.
                //
                handleLoginFailure(e);
            } finally {
                // Restore normal log level
                configuration.restoreLogLevel();
                // Runs after restoreLogLevel so listeners see the restored configuration,
                // whichever path the login took.
                configuration.notifyChanged();
            }
        }

        private static String forbiddenMessage() {
            return "Sending message after 403 error";
        }

        private static String loginStartedMessage() {
            return "Login started";
        }
    }

    private static final String TAG_LOG = "AuthenticationController";

    /**
     * Held per instance, so each controller tracks its own dialog. -1 means no progress dialog is showing.
     */
    private int progressId = -1;

    /**
     * Only a SapiException can match; any other exception type gives false. The code must be
     * exactly "HTTP-402".
     */
    protected static boolean isPaymentRequired(Exception exception) {
        if(exception instanceof SapiException) {
            SapiException sapiException = (SapiException)exception;
            return sapiException.getCode().equals("HTTP-402");
        } else {
            return false;
        }
    }
    /**
     * Same rule as isPaymentRequired, matching the code "HTTP-403".
     */
    protected static boolean isForbidden(Exception exception) {
        if(exception instanceof SapiException) {
            SapiException sapiException = (SapiException)exception;
            return sapiException.getCode().equals("HTTP-403");
        } else {
            return false;
        }
    }

    /**
     * Every collaborator except the listener, logout callback and dialog helper is pulled from the
     * Controller or PlatformLocator here.
     */
    public AuthenticationController(
            BaseScreen screen,
            Controller controller,
            LoginListener listener,
            OperationCallback onLogout,
            DialogHelper uiHelper
    ) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.resources = controller.getStorage();
        this.customization = controller.getCustomization();
        this.uiNavigator = controller.getConnectionProvider();
        this.modelSettings = controller.getTaskQueue();
        this.networkChecker = PlatformLocator.getFeatures();
        this.loginSession = PlatformLocator.getViewController(controller);
        this.listener = listener;
        this.logoutAction = onLogout == null ? createLogoutAction() : onLogout;
        this.errorDisplayer = uiHelper;
        this.preferences = controller.getPlugin();
    }

    /**
     * Synchronized with clearLoginProgress so the login thread and other callers never lose track
     * of a dialog; clearing first keeps at most one tracked dialog.
     */
    private synchronized void showLoginProgress(String message) {
        clearLoginProgress();
        progressId = uiNavigator.showInfoDialog(screen, message);
    }

    private OperationCallback createLogoutAction() {
        return () -> handleDisabledUser();
    }

    /**
     * Creates the default action lazily when the field is still null, so callers always get a
     * non-null callback.
     */
    private OperationCallback getLogoutAction() {
        return logoutAction == null
                ? (logoutAction = createLogoutAction())
                : logoutAction;
    }

    private synchronized void clearLoginProgress() {
        if (progressId != -1) {
            uiNavigator.dismissProgressDialog(screen, progressId);
            progressId = -1;
        }
    }

    /**
     * Picks the message from the auth mode and the configured URL: OAuth2 with a blank URL uses
     * the plain OAuth message, OAuth2 with a URL uses the URL variant, and non-OAuth logins always
     * use the generic message.
     */
    private void handleDisabledUser() {
        boolean isOauth = configuration.buildSyncConfig().isOAuth2();
        String code = customization.getUserDisabledErrorMessageUrl();

        String messageToShow;
        if (isOauth) {
            if (StringUtil.isBlank(code)) {
                messageToShow = resources.getString("status_user_disabled_on_login_oauth");
            } else {
                messageToShow = resources.getString("status_user_disabled_on_login_oauth_with_url");
            }
        } else {
            messageToShow = resources.getString("status_user_disabled_on_login");
        }

        if (screen instanceof DialogScreen) {
            // Show an error message; the login screen is destroyed and
            // recreated instead of retrying the login.
            Logger.traceWith(TAG_LOG, () -> recreateLoginMessage());
            // The URL choice here depends only on the URL, so a non-OAuth login with a URL still
            // gets the URL dialog, paired with the generic message.
            if (StringUtil.isBlank(code)) {
                ((DialogScreen) screen).tryAgainDialog(messageToShow);
            } else {
                ((DialogScreen) screen).tryAgainDialogWithUrl(messageToShow, code);
            }
        } else {
            // Screens that are not DialogScreen get a plain message, and the URL is not shown.
            showError(messageToShow);
        }
    }

    private static String recreateLoginMessage() {
        return "destroy and recreate the login process";
    }

    @Deprecated
    public void clearAccountState() {
        configuration.resetToDefaults();
    }

    public void clearDiscardedFeatures() {
        DiscardedFeatureRepository.getInstance().clear();
    }

    /**
     * Optional.of throws NullPointerException for null, so a task must be given; there is no way
     * to unset it.
     */
    public void setTermsTask(AcceptTermsAndConditionsTaskI termsTask) {
        this.termsTask = Optional.of(termsTask);
    }

    protected void showError(String message) {
        errorDisplayer.showMessage(
                screen.getUiScreen(),
                message);
    }

    /**
     * Brings this screen forward first, then opens the subscription choice screen with the tag so
     * it knows why it was opened.
     */
    protected void showSubscriptionChoice(String tag) {
        uiNavigator.showScreen(this.screen);
        uiNavigator.openWithTags(
                Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID,
                tag,
                null);
    }

    /**
     * Runs the server capability check with a fresh plan manager; both flags passed are false.
     */
    protected void runSubscriptionFlow() {
        final SubscriptionHandler subscriptionHandler = createPlanManager();
        new ServerCapsHandler(controller, subscriptionHandler).startCheck(false, false);
    }

    protected ProfileHelper getProfileHelper() {
        return PlatformLocator.getProfileHelper();
    }

    protected SapiSyncSettings createSyncClient() {
        return new SapiSyncSettings(configuration);
    }

    protected LoginThread createLoginThread() {
        return new LoginThread();
    }

    protected SubscriptionHandler createPlanManager() {
        return new SubscriptionHandler(configuration);
    }

    protected UserDataDeleter getLoginTask() {
        return loginSession;
    }

    /**
     * Delegates to the user data deleter obtained in the constructor, which getLoginTask returns
     * unless a subclass overrides it.
     */
    public void cancelLoginTask() {
        getLoginTask().deleteUserData();
    }

    public void startLogin() {
        SapiKeyStore.getInstance().clearValidationKey();
        createLoginThread().start();
    }

    /**
     * Marks credentials as needing a check and records a failed login in analytics before choosing
     * which UI to show.
     */
    protected void handleLoginFailure(Exception e) {
        Logger.errorWithCause(TAG_LOG, () -> loginFailedMessage(), e);

        // Mark the credentials check as pending
        configuration.setCredCheckPending(true);
        configuration.notifyChanged();
        final AnalyticsParams props = new AnalyticsParams();
        props.put(ExtraKey.PHASE, ExtraValue.ACCOUNT_PHASE_FAILED);

        AnalyticsManager.monitor.track(Event.LOGIN, props);

        // A 402 with no current subscription opens the subscription choice instead of showing an
        // error. If a subscription exists or the lookup fails, the normal error path below runs.
        if (isPaymentRequired(e)) {
            // if the current subscription is null, show the choose subscription screen
            try {
                final SubscriptionHandler subscriptionHandler = createPlanManager();
                SubscriptionState currentSubscription;
                try {
                    currentSubscription = subscriptionHandler.getCurrentSubscription();
                } catch (SapiException sapiException) {
                    // SUB-1002 counts as having no subscription; any other SapiException is
                    // rethrown, caught by the outer catch, logged, and then the generic error path
                    // follows.
                    if (sapiException.getCode().equals("SUB-1002")) {
                        // no subscription
                        currentSubscription = null;
                    } else {
                        // re-throw
                        throw sapiException;
                    }
                }
                // Clears progress itself because it returns early, before the shared
                // clearLoginProgress below.
                if (currentSubscription == null) {
                    // run server cap check, show the choose subscription screen and exit
                    new ServerCapsHandler(controller, subscriptionHandler).startCheck(false, false);
                    showSubscriptionChoice("paymentRequired");
                    clearLoginProgress();
                    return;
                }
            } catch (Exception ex) {
                // log error but don't report it to the user
                Logger.errorWithCause(TAG_LOG, () -> planErrorMessage(), ex);
            }
        }
        // Clear progress popup
        clearLoginProgress();

        // A 403 goes to the logout action, which is handleDisabledUser unless the constructor got
        // a callback; every other failure shows the mapped server error.
        if (isForbidden(e)) {
            getLogoutAction().onDone();
        } else {
            final String errorMessageToShow = SapiErrorMapper.toMessage(e, resources);
            // On a DialogScreen the retry dialog is used, so the user can start over; other
            // screens get a plain message.
            if (screen instanceof DialogScreen) {
                Logger.traceWith(TAG_LOG, () -> recreateLoginLogMessage());
                ((DialogScreen) screen).tryAgainDialog(errorMessageToShow);
            } else {
                showError(errorMessageToShow);
            }
        }
    }

    private static String loginFailedMessage() {
        return "Login failed: ";
    }

    private static String planErrorMessage() {
        return "error trying to get the current plan";
    }

    private static String recreateLoginLogMessage() {
        return "destroy and recreate the login process";
    }

    /**
     * Any exception thrown here propagates to performLogin, which then runs handleLoginFailure.
     * The finally block still clears the progress dialog first.
     */
    public void handleLoginSuccess(String accountName) {
        Logger.traceWith(TAG_LOG, () -> postLoginTasksMessage());

        try {
            final AnalyticsParams props = new AnalyticsParams();
            props.put(ExtraKey.PHASE, ExtraValue.ACCOUNT_PHASE_SUCCESSFUL);
            AnalyticsManager.monitor.track(Event.LOGIN, props);

            // Post-login cleanup: clears the media services table and resets the family hub state
            // before the terms task runs.
            controller.getMediaController().clearServicesTable();

            new FamilyHubActionHandler(controller).resetState();

            if (termsTask.isPresent()) {
                AcceptTermsAndConditionsTaskI.Result result = termsTask.get().run();

                // If the user deleted their account at the terms step, the method returns at once.
                // The screen stays open, the listener is not told, and no timestamp is stored;
                // only the progress dialog is cleared.
                if (result == AcceptTermsAndConditionsTaskI.Result.USER_DELETED) {
                    return;
                }
            }

            uiNavigator.closeActivity(screen.getUiScreen());
            controller.getConfiguration().setForcedLogoutPending(false);
            listener.onLoginSuccessful();

            // Stores the time of this successful login in milliseconds since the epoch.
            preferences.put("STORE_KEY_LAST_AUTH_TIMESTAMP", System.currentTimeMillis());

            PlatformLocator.getAppController().onLoginCompleted();
        } finally {
            // Clear progress popup
            clearLoginProgress();
        }
    }

    private static String postLoginTasksMessage() {
        return "performPostLoginTasks";
    }
}
