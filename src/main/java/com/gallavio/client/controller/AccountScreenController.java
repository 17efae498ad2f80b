/*
 * Drives the login form: it fills the form from the stored sync URL and credentials, reports
 * whether the form differs from them, and on save trims and checks the input, records whether the
 * account changed, writes the new URL and credentials to the configuration and starts the login
 * flow. The constructor pulls its collaborators from the controller and, when no credentials are
 * stored yet, sets the configuration's auth type to the customization default. The username is
 * kept as the credential's token, so getUsernameOrEmpty, fillFields and validateAndSave all read
 * and write it there. The login flow is created on first use and reports success back through
 * onLoginSuccessful.
 */
package com.gallavio.client.controller;

import app.dialog.FeatureFlags;
import app.dialog.DialogHelper;
import app.dialog.PlatformLocator;
import app.display.LoginScreen;
import app.display.ScreenNavigator;
import app.localization.MessageResolver;
import app.plugins.SourceManager;
import auth.AuthManager;
import auth.Credentials;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

/**
 * This class manages the account (login) screen.
 *
 */
public abstract class AccountScreenController implements LoginListener {

    protected SkipWelcomeScreenCustomization skipWelcome;

    protected LoginScreen screen;

    protected Controller controller;

    protected Configuration configuration;

    protected Customization customization;

    protected SourceManager sapiSettings;

    protected AuthenticationController controller2;

    protected ScreenNavigator handler;

    protected FeatureFlags loginFlow;

    protected AuthManager credentials;

    private final MessageResolver settings;

    private final DialogHelper thumbnailsFactory;

    public AccountScreenController(Controller controller,
                                   LoginScreen loginScreen,
                                   FeatureFlags features,
                                   DialogHelper scrappy,
                                   MessageResolver getter) {
        this.controller = controller;

        this.screen = loginScreen;
        configuration = controller.getConfiguration();
        customization = controller.getCustomization();
        skipWelcome = controller.getSkipWelcomeScreenCustomization();
        settings = getter;
        sapiSettings = controller.getTaskQueue();
        handler = controller.getConnectionProvider();
        loginFlow = features;
        // The auth manager comes from the configuration, so configuration must be assigned above
        // before this call; whether it already holds credentials decides if the default auth type
        // is applied below.
        credentials = configuration.buildSyncConfig();
        if (credentials.getCredentials() == null) {
            int authType = customization.getDefaultAuthType();
            configuration.setAuthType(authType);
        }
        thumbnailsFactory = scrappy;
    }

    private String getServerUrlOrEmpty() {
        // Empty rather than null so callers can call equals on the result without a null check.
        return configuration.getSyncUrl() != null ? configuration.getSyncUrl() : "";
    }

    private String getUsernameOrEmpty() {
        Credentials creds = credentials.getCredentials();

        // The stored username lives in the credential's token; an empty string means no user is
        // saved.
        return (creds != null && creds.getToken() != null) ? creds.getToken() : "";
    }

    protected ProfileHelper getProfileHelper() {
        return controller.getProfileHelper();
    }

    protected void clearFlags() {
        // Only when the playback feature is on and the stored value is 2 is it lowered to 1 and
        // the change broadcast. It runs at the start of every save, even when the input is later
        // rejected.
        if (loginFlow.isPlaybackEnabled() && configuration.getRoamingSaver() == 2) {
            configuration.setRoamingSaver(1);
            configuration.notifyChanged();
        }
    }

    protected AuthenticationController getLoginFlow() {
        // Created once on first use and reused; passing this registers the controller as the login
        // listener, so success comes back to onLoginSuccessful.
        if (controller2 == null) {
            controller2 = PlatformLocator.createPromptSimple(screen, controller, this, PlatformLocator.getDialogs());
        }

        return controller2;
    }

    protected MessageResolver getSettings() {
        return settings;
    }

    protected Controller.ScreenID getScreenId() {
        Controller.ScreenID screenId;

        switch(screen.getScreenId()) {
            case LOGIN_SCREEN_ID:
            case SIGNUP_SCREEN_ID:
                // Login and signup screens lead to onboarding only when onboarding is on and the
                // skip-welcome customization is off; every other case, and every other screen,
                // yields the undefined id.
                screenId = (customization.isOnboardingEnabled() &&
                        !skipWelcome.isSkipWelcomeScreenEnabled()) ? Controller.ScreenID.ONBOARDING_SCREEN_ID:Controller.ScreenID.UNDEFINED_SCREEN_ID;
                break;
            default:
                screenId = Controller.ScreenID.UNDEFINED_SCREEN_ID;
        }
        return screenId;
    }

    /**
     * @return true if the credentials are modified
     */
    public boolean isChanged() {

        //get text fields
        String serverUrl = screen.getServerUrl();
        String username = screen.getUsername();

        // URLs are compared after StringUtil.stripScheme on both sides, while the username is
        // compared exactly and untrimmed.
        if (!StringUtil.stripScheme(getServerUrlOrEmpty()).equals(StringUtil.stripScheme(serverUrl))) {
            return true;
        }

        if (!getUsernameOrEmpty().equals(username)) {
            return true;
        }

        return false;
    }

    /**
     * Fills the login form with the current values taken from the configuration.
     */
    public void fillFields() {
        Credentials creds = credentials.getCredentials();
        // With no saved username the customization default is used; the password always comes from
        // the customization, never from stored credentials.
        fillForm(configuration.getSyncUrl(), (creds != null && creds.getToken() != null) ? creds.getToken() : customization.getDefaultUsername(), customization.getDefaultPassword());
    }

    protected void fillForm(String url, String username, String password) {
        // Does nothing when there is no screen.
        if (screen != null) {
            screen.setServerUrl(url);
            screen.setUsername(username);
            screen.setPassword(password);
        }
    }

    @Override
    public void onLoginSuccessful() {
        screen.goToNextScreen();
    }

    /**
     * Saves credentials.  Begins account login process.
     */
    public void save() {

        if (screen != null) {
            String serverUrl = screen.getServerUrl();
            String username = screen.getUsername();
            String password = screen.getPassword();
            // Raw field values are passed on; trimming and validation happen in validateAndSave.
            validateAndSave(serverUrl, username, password);
        } else {
            Logger.errorWith("AccountScreenController", () -> cannotSaveMessage());
        }
    }

    protected void validateAndSave(String serverUrl, String username, String password) {
        String oldCustomSyncUrl = null;
        String oldUsername = null;

        clearFlags();

        Logger.info("AccountScreenController", () -> loggingInMessage());

        // Each value is trimmed before any check, so whitespace-only input counts as blank below.
        if (serverUrl != null) {
            serverUrl = serverUrl.trim();
        }

        if (username != null) {
            username = username.trim();
        }

        if (password != null) {
            password = password.trim();
        }

        // Any blank field stops the save with a localized error and no configuration change.
        if (StringUtil.isBlank(username) || StringUtil.isBlank(password) || StringUtil.isBlank(serverUrl)) {
            showError(settings.getString("login_failed_empty_params"));
            return;
        }

        // Verify if the url protocol is correct
        if (!StringUtil.isHttpUrl(serverUrl)) {
            showError(settings.getString("status_invalid_url"));
            return;
        }

        oldCustomSyncUrl = getServerUrlOrEmpty();

        oldUsername = getUsernameOrEmpty();

        // Returns without logging in when no credential check is pending and both trimmed values
        // equal the stored ones; e.g. stored user "bob" and typed " bob " with the same URL ends
        // here. Unlike isChanged, the URL is compared including its scheme.
        if (!configuration.isCredCheckPending() &&
                oldCustomSyncUrl.equals(serverUrl) && oldUsername.equals(username)) {

            Logger.debugWith("AccountScreenController", () -> noAuthMessage());
            return;
        }

        // With a previously saved username, any change to username or URL marks the account as
        // changed; with none, the profile's user id is compared instead. The flag is only ever set
        // to true here.
        if (StringUtil.isNotBlank(oldUsername.trim())) {
            if (!oldUsername.equals(username) || !oldCustomSyncUrl.equals(serverUrl)) {
                configuration.setLoginAccountChanged(true);
            }
        } else {
            String existingUser = getProfileHelper().getUserId();
            if (StringUtil.isNotBlank(existingUser) && !existingUser.equals(username)) {
                configuration.setLoginAccountChanged(true);
            }
        }

        // Set the new custom endpoint
        configuration.setSyncUrl(serverUrl);

        // Remove the device info setted by the old device
        configuration.setServerDeviceInfo(null);

        // Save the changes made to the configuration
        configuration.notifyChanged();

        // Existing credentials are updated in place; new ones get the customization's default
        // credential info. The username goes into the token, matching getUsernameOrEmpty.
        Credentials creds = credentials.getCredentials();
        if (creds == null) {
            creds = new Credentials(username, password, customization.getDefaultCredInfo());
        }
        creds.setToken(username);
        creds.setUser(password);
        credentials.setCredentials(creds);

        // Runs only after the configuration has been saved and the credentials stored, so the
        // login flow starts with the new values in place.
        getLoginFlow().startLogin();
    }

    protected void showError(String message) {
        // Shown as a dialog through the DialogHelper given to the constructor, on the screen's UI
        // screen.
        thumbnailsFactory.showMessage(screen.getUiScreen(), message);
    }

    private static String cannotSaveMessage() {
        return "Cannot save, account screen is null";
    }

    private static String loggingInMessage() {
        return "Logging in...";
    }

    private static String noAuthMessage() {
        return "No need to authenticate";
    }

}
