/*
 * Runs app logout. Each public entry point delegates to a LogoutActions instance, which stops
 * background work, resets configuration flags and then, depending on the account setup, enables a
 * login screen. Logout can be called directly or started by LogoutTrigger messages, for which the
 * constructor registers a receiver on the bus. The receiver sets a configuration flag, then maps
 * the trigger's cause to an entry point. It skips triggers while a credentials check or a forced
 * logout is already pending; performLogout and the receiver set those flags.
 */
package app.logout;

import app.bus.Bus;
import app.bus.MessageHandler;
import app.syvebex.SyveBexApi;
import app.contacts.sync.ContactsSyncHost;
import app.contacts.sync.ContactsSyncManager;
import app.dialog.PlatformLocator;
import app.display.ScreenNavigator;
import app.network.SapiKeyStore;
import auth.AuthManager;
import auth.Token;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.bus.BusMessage;

public class LogoutHandler {

    private final Controller controller;
    private final LogoutTriggerReceiver triggerReceiver;
    private final AlertViewController session;

    /**
     * Protected and non-final, so code in this package or a subclass can replace the actions the
     * entry points delegate to.
     */
    protected LogoutActions actions;

    LogoutHandler(Controller controller, ScreenNavigator loginNavigator,
                  AlertViewController session, ContactsSyncHost contactSyncHost,
                  SyveBexApi syveBex) {
        this.controller = controller;
        this.actions = new LogoutActions(controller, contactSyncHost, loginNavigator,
                syveBex);
        this.triggerReceiver = new LogoutTriggerReceiver();
        this.session = session;

        // Registration happens in the constructor, so every handler instance starts receiving
        // LogoutTrigger messages as soon as it is built.
        Bus.register(LogoutTrigger.class, triggerReceiver);
    }

    /**
     * Static accessor the inner receiver uses to reach this handler's controller.
     */
    static Controller getController(LogoutHandler handler) {
        return handler.controller;
    }

    public static LogoutHandler create(Controller controller,
                                       AlertViewController session,
                                       SyveBexApi syveBex) {
        // The controller's connection provider serves as the screen navigator, and the shared
        // ContactsSyncManager supplies the contacts sync host.
        return new LogoutHandler(controller, controller.getConnectionProvider(),
                session, ContactsSyncManager.getInstance(),
                syveBex);
    }

    public void logout() {
        actions.logoutAndShowLogin();
    }

    /**
     * Unlike the other entry points, this one also shows the session alert, after the actions have
     * finished.
     */
    public void logoutWithCredentialsReset() {
        actions.logoutAndNotifyIncorrect();

        session.showAlert();
    }

    public void logoutOnUserDeleted() {
        actions.logoutToLoginScreen();
    }

    public void logoutOnUserDisabled() {
        actions.logoutIfInactive();
    }

    public static class LogoutActions {
        final Controller controller;
        final ContactsSyncHost syncServices;
        final ScreenNavigator loginNavigator;
        final SyveBexApi logoutSettings;

        public LogoutActions(Controller controller, ContactsSyncHost servicesHost,
                             ScreenNavigator nav, SyveBexApi logoutSettings) {
            this.controller = controller;
            this.syncServices = servicesHost;
            this.loginNavigator = nav;
            this.logoutSettings = logoutSettings;
        }

        /**
         * Only a refresh that is currently running is cancelled; otherwise nothing happens.
         */
        private void refreshIfPending() {
            RefreshTrigger refreshTrigger = controller.getRefreshTrigger();

            if (refreshTrigger.isRunning()) {
                refreshTrigger.cancel();
            }
        }

        private void resetAuthCache() {
            // With no controller there is no configuration to build an AuthManager from, so
            // nothing is reset.
            if (controller == null) {
                return;
            }

            AuthManager authManager = controller.getConfiguration().buildSyncConfig();
            authManager.logout();
        }

        private boolean isSingleAccount() {
            // Compares the configured auth type with 1. The trigger receiver uses the same
            // comparison to decide whether to call setServerNotified.
            return controller.getConfiguration().getAuthType() == 1;
        }

        private static String logoutFiredMessage() {
            return "logout fired";
        }

        private static String logoutErrorMessage() {
            return "Unable to logout";
        }

        private static String forceLogoutMessage() {
            return "Show notification force logout because credentials incorrect";
        }

        private static String softLogoutErrorMessage() {
            return "Unable to logout";
        }

        private static String silentLogoutErrorMessage() {
            return "Unable to logout";
        }

        private static String forcedLogoutErrorMessage() {
            return "Unable to logout";
        }

        /**
         * isForced matters only outside the single-account case. There the result is
         * ONBOARDING_SCREEN_ID only when OAuth2 is enabled, the call is not forced and
         * skip-welcome is off. Every other combination gives LOGIN_SCREEN_ID.
         */
        protected Controller.ScreenID resolveLoginScreen(boolean isForced) {
            Controller.ScreenID target;

            if (isSingleAccount()) {
                if (!controller.getSkipWelcomeScreenCustomization().isSkipWelcomeScreenEnabled()) {
                    target = Controller.ScreenID.ONBOARDING_SCREEN_ID;
                } else {
                    // With the welcome screen skipped, the OAuth login screen type picks the
                    // target: MOBILECONNECT gets its own screen and any other type gets the OAuth2
                    // web view.
                    switch (controller.getCustomization().getOAuthLoginScreenType()) {
                        case MOBILECONNECT:
                            target = Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN;
                            break;
                        default:
                            target = Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
                            break;
                    }
                }
            } else {
                boolean oauth2Enabled = controller.getCustomization().isOAuth2Enabled();
                if (oauth2Enabled && !isForced) {
                    if (!controller.getSkipWelcomeScreenCustomization().isSkipWelcomeScreenEnabled()) {
                        target = Controller.ScreenID.ONBOARDING_SCREEN_ID;
                    } else {
                        target = Controller.ScreenID.LOGIN_SCREEN_ID;
                    }
                } else {
                    target = Controller.ScreenID.LOGIN_SCREEN_ID;
                }
            }

            return target;
        }

        /**
         * True only for OAuth2 auth with both an access token and a refresh token present and
         * non-empty; any other auth mode returns false.
         */
        public boolean hasStoredCredentials() {
            AuthManager authManager = controller.getConfiguration().buildSyncConfig();

            boolean hasOAuth2Credentials = false;

            if (authManager.isOAuth2()) {
                Token token = authManager.getToken();
                hasOAuth2Credentials = token.getAccessToken() != null &&
                                       !token.getAccessToken().isEmpty() &&
                                       token.getRefreshToken() != null &&
                                       !token.getRefreshToken().isEmpty();
            }

            return hasOAuth2Credentials;
        }

        /**
         * The shared first step of every logout entry point. Refresh and contacts sync work are
         * stopped before configuration changes, and notifyChanged is called once, after all flags
         * are set.
         */
        protected void performLogout() {
            Logger.debugWith("LogoutHandler", () -> logoutFiredMessage());

            Configuration config = controller.getConfiguration();

            refreshIfPending();
            syncServices.getWorker().cancel();
            // The reset runs asynchronously; its errors go to RxUtils.logError and do not stop the
            // logout.
            logoutSettings.reset().subscribe(RxUtils.emptyAction, RxUtils.logError);

            config.setEmailRequestPending(true);
            // While credCheckPending stays set, the trigger receiver ignores any further
            // LogoutTrigger messages.
            config.setCredCheckPending(true);

            controller.getConnectionProvider().cancelAllNotifications();
            config.setMediaVeryFirstSync(true);
    
            config.notifyChanged();

            // Runs on its own thread, so performLogout returns without waiting. Downloads and the
            // validation key are cleared only when hasStoredCredentials finds no complete OAuth2
            // token pair at the moment the thread runs.
            Thread externalStorageThread = new Thread() {
                @Override
                public void run() {
                    if (!hasStoredCredentials()) {
                        PlatformLocator.getDownloads().clear();
                        SapiKeyStore.getInstance().clearValidationKey();
                    }
                }
            };
            externalStorageThread.start();
        }

        public void logoutAndShowLogin() {
            performLogout();
            // Screen resolution and enabling are wrapped so that a failure is logged instead of
            // escaping after the logout work is already done.
            try {
                Controller.ScreenID id = resolveLoginScreen(false);
                loginNavigator.setScreenEnabled(id, true);
            } catch (Exception e) {
                Logger.errorWithCause("LogoutHandler", () -> logoutErrorMessage(),
                        e);
            }
        }

        public void logoutAndNotifyIncorrect() {
            performLogout();
            // The auth cache is reset after performLogout, and only on this credentials-incorrect
            // path.
            resetAuthCache();
            try {
                // While the navigator is busy the screen is not switched, and the user gets a
                // changed-credentials notification instead. Otherwise the login screen is resolved
                // as forced, which outside single-account mode always gives LOGIN_SCREEN_ID.
                if (loginNavigator.isBusy()) {
                    Logger.traceWith("LogoutHandler", () -> forceLogoutMessage());
                    controller.getNotificationController().showChangedCredentialsNotification();
                } else {
                    loginNavigator.setScreenEnabled(resolveLoginScreen(true), true);
                }
            } catch (Exception e) {
                Logger.errorWithCause("LogoutHandler", () -> softLogoutErrorMessage(),
                        e);
            }
        }

        public void logoutToLoginScreen() {
            performLogout();
            try {
                loginNavigator.setScreenEnabled(resolveLoginScreen(false), true);
            } catch (Exception e) {
                Logger.errorWithCause("LogoutHandler", () -> silentLogoutErrorMessage(),
                        e);
            }
        }

        public void logoutIfInactive() {
            performLogout();
            // In single-account mode this path stops after the logout work and enables no login
            // screen.
            if (isSingleAccount()) {
                return;
            }
            try {
                loginNavigator.setScreenEnabled(resolveLoginScreen(false), true);
            } catch (Exception e) {
                Logger.errorWithCause("LogoutHandler", () -> forcedLogoutErrorMessage(),
                        e);
            }
        }
    }

    private class LogoutTriggerReceiver implements MessageHandler {

        private static String describeTrigger(LogoutTrigger trigger) {
            return "Received LogoutTrigger, Cause: " + trigger.getCause();
        }

        @Override
        public void receiveMessage(BusMessage message) {
            // Messages of any other type are ignored, even though the receiver is registered for
            // LogoutTrigger.
            if (!(message instanceof LogoutTrigger)) {
                return;
            }

            LogoutTrigger logoutTrigger = (LogoutTrigger)message;

            Logger.debugWith("LogoutHandler", () -> describeTrigger(logoutTrigger));
            Configuration config =
                getController(LogoutHandler.this).getConfiguration();
            // Every logout sets credCheckPending in performLogout, so triggers arriving after one
            // are dropped here until that flag is cleared.
            if (config.isCredCheckPending()) {
                return;
            }

            if (logoutTrigger.getCause() ==
                AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDisabled) {
                // Each flag is set before its entry point runs, so it is already in the
                // configuration when performLogout calls notifyChanged.
                config.setSubscriptionExpired(true);
                logoutOnUserDisabled();
            } else if (logoutTrigger.getCause() ==
                       AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDeleted) {
                config.setFullSyncRequired(true);
                logoutOnUserDeleted();
            } else {
                // Any other cause counts as a credential failure. forcedLogoutPending is set
                // before logoutWithCredentialsReset, so a second trigger of this kind returns here
                // instead of logging out again.
                if (config.isForcedLogoutPending()) {
                    return;
                }

                int authType =
                    getController(LogoutHandler.this).getConfiguration().getAuthType();
                // The same auth type 1 comparison as isSingleAccount.
                if (authType == 1) {
                    config.setServerNotified(true);
                }
                config.setForcedLogoutPending(true);
                logoutWithCredentialsReset();
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            return false;
        }
    }
}
