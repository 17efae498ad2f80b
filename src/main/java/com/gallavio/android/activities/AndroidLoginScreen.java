/*
 * Login form where the user enters a username or phone number, a password and optionally a server
 * URL; AndroidLogoutController reads and fills these through the LoginScreenContract getters and
 * setters. onCreate takes shared state from AppInitializer and the Controller and closes the
 * screen when an account already exists and no credential check is pending. It then chooses
 * between a phone-number widget and a plain username field, depending on whether a single country
 * is supported. Afterwards it shows any pending forced-logout dialogs, turns the recovery and
 * password-change labels into links to customized URLs, lets the presenter fill the fields and
 * reports that authentication started. onResume and onPause add and remove this activity as
 * visible with the display manager.
 */
package com.gallavio.android.activities;

import android.accounts.ActionBarAccountAuthenticatorActivity;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.AccountManagerHelper;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidLogoutController;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AutologoutWarningDisplayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.signup.CountryCodeProvider;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.analytics.auth.AuthenticationReporter;
import app.display.LoginScreenContract;
import app.dialog.DialogHelper;
import app.dialog.PlatformLocator;
import app.factory.ServiceProvider;
import app.localization.MessageResolver;
import app.ui.font.FontUtils;

import analytics.AnalyticsManager;

import tracking.AnalyticsParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rimoto.intlphoneinput.IntlPhoneInput;

/**
 * Implementation of an actionbar android login screen.
 */
public class AndroidLoginScreen extends ActionBarAccountAuthenticatorActivity implements LoginScreenContract {

    private static final String TAG_LOG = "AndroidLoginScreen";

    private Configuration configuration;
    private Controller controller;
    private AndroidDisplayManager dialogController;

    private Customization customization;
    private CountryCodeProvider signupHelper;

    private IntlPhoneInput phoneInput;
    private EditText usernameEntry;
    private EditText passwordEntry;
    private EditText serverEntry;
    private MessageResolver stringProvider;
    private AndroidLogoutController loginPresenter;

    /**
     * The class allows digits, whitespace, parentheses and, through the range from '+' to '/', the
     * characters '+', ',', '-', '.' and '/'; for example "(555) 010-2030" matches while any letter
     * or '@' makes it fail.
     */
    private boolean isPhoneNumber(String input) {
        return input.matches("[\\d+-/(/)\\s]+");
    }

    private static String dialFailureMessage(String dialCode) {
        return "Failed to set single country code from dial: " + dialCode;
    }

    /**
     * A blank code is skipped. A numeric code sets the widget's default country and locks the
     * country spinner. A non-numeric code only logs an error and leaves the spinner usable.
     */
    private void applyDialCode(String dialCode) {
        if (StringUtil.isNotBlank(dialCode)) {
            try {
                phoneInput.setDefaultByDialCode(Integer.parseInt(dialCode));
                phoneInput.getCountrySpinner().setEnabled(false);
            } catch (NumberFormatException e) {
                Logger.errorWith(TAG_LOG, () -> dialFailureMessage(dialCode));
            }
        }
    }

    private void reportSessionToMonitor() {
        // The monitor tag comes from localized string storage, not from a constant.
        String monitorTag = controller.getStorage().getString("monitor_tag_activity_loginscreen");
        AnalyticsManager.monitor.trackSession(this, monitorTag, null);
    }

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        // Load all data from Controller class.
        AppInitializer appInitializer = AppInitializer.fromContext(this);
        controller = appInitializer.getController();
        customization = appInitializer.getStorage();
        configuration = controller.getConfiguration();
        stringProvider = controller.getStorage();

        // The connection provider must be an AndroidDisplayManager here, otherwise the cast throws
        // a ClassCastException.
        dialogController = (AndroidDisplayManager)controller.getConnectionProvider();

        signupHelper = ServiceProvider.createSignupManager();

        // Only one account is supported, unless a credential check is pending
        if (AccountManagerHelper.getAccount(this) != null) {
            // When a credential check is pending, the existing account is allowed and the login
            // form is shown normally.
            if (!configuration.isCredCheckPending()) {
                Toast toast = Toast.makeText(
                        this,
                        getString(R.string.alert_one_account_supported_1) + " " + getString(R.string.account_label) + " " + getString(R.string.alert_one_account_supported_2),
                        Toast.LENGTH_LONG);
                toast.show();
                // onCreate does not return after this call, so the layout below is still set up.
                dialogController.closeScreen(this);
            }
        }

        setContentView(R.layout.actlogin);

        View userEntry;
        // The password and server fields are looked up in both input modes; only the username view
        // differs.
        passwordEntry = (EditText) findViewById(R.id.account_password_entry);
        serverEntry   = (EditText) findViewById(R.id.account_server_entry);

        //
        // Initialize the phone number input view or the username input view
        // depending on whether a single country is supported
        //
        if (signupHelper.isSingleCountrySupported()) {
            //
            // The dial code is applied, and the country selection spinner
            // disabled, as soon as it is available.
            //
            phoneInput = (IntlPhoneInput) findViewById(R.id.loginscreen_lblusername);
            // Suppresses the full-screen keyboard editor and gives the keyboard no action button.
            phoneInput.getPhoneEditText().setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NONE);
            // A text keyboard with the visible-password variation, so letters as well as digits
            // can be typed; getUsername handles input that is not a phone number.
            phoneInput.getPhoneEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            signupHelper.getCachedSingleCountryCode().ifPresent(p -> applyDialCode(p));
            userEntry = phoneInput;
        } else {
            usernameEntry = (EditText) findViewById(R.id.normal_loginscreen_lblusername);
            // In this mode the container, not the EditText, is the view made visible, focused and
            // given the tap listener, while the text is read from usernameEntry.
            userEntry = findViewById(R.id.normal_loginscreen_lblusername_container);
        }

        userEntry.setVisibility(View.VISIBLE);
        userEntry.setClickable(true);
        userEntry.requestFocus();

        // Tapping the user entry ten times shows the server field
        userEntry.setOnTouchListener(new View.OnTouchListener() {
            // Counts down on each finger release, so the tenth tap reveals the server field and
            // every later tap sets it visible again.
            private int tap = 10;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_UP){
                    tap--;
                    if (tap <= 0){
                        //show server
                        View container = findViewById(R.id.account_server_entry_container);
                        container.setVisibility(View.VISIBLE);
                    }
                }
                // Returning false lets the touch continue to the view, so focus and text entry
                // still work while taps are counted.
                return false;
            }
        });

        Button button = (Button) findViewById(R.id.loginscreen_btnlogin);
        button.setOnClickListener(v -> onLoginClicked(v));


        DialogHelper dialogHelper = ServiceProvider.getNetworkStack();

        // Created after all field views are looked up; fillFields and onBackPressed both rely on
        // this presenter.
        loginPresenter = new AndroidLogoutController(
                appInitializer.getController(),
                this,
                PlatformLocator.getFeatures(),
                dialogHelper);


        // Check if a credential error happened
        if(configuration.isForcedLogoutPending()) {
            Logger.traceWith(TAG_LOG, AndroidLoginScreen::invalidCredentialsMessage);
            AutologoutWarningDisplayer.showInvalidCredentialsWarning(controller, this);
        }
        if (configuration.isSubscriptionExpired()) {
            Logger.traceWith(TAG_LOG, AndroidLoginScreen::disabledUserMessage);
            AutologoutWarningDisplayer.showUserDisabledDialog(controller, this);
        }
        if (configuration.isFullSyncRequired()) {
            Logger.traceWith(TAG_LOG, AndroidLoginScreen::deletedUserMessage);
            AutologoutWarningDisplayer.showUserDeletedDialog(controller, this);
        }

        // Load the password recovery link
        if(customization.isCredentialsRecoveryFromUrl()) {
            String urlCredentialsRecovery = customization.getCredentialsRecoveryUrl();
            if (urlCredentialsRecovery != null) {
                stringProvider = controller.getStorage();
                String urlPwdRecovery = stringProvider.getString("loginscreen_lblCredentialsRecovery");
                TextView lblPwdRecovery = (TextView) findViewById(R.id.loginscreen_lblpasswordrecovery);
                lblPwdRecovery.setText(urlPwdRecovery);
                // The pattern ".+" matches the label text and the transform filter replaces it
                // with the recovery URL, so the whole label becomes one link to that URL; the
                // empty scheme leaves the URL unprefixed.
                Linkify.addLinks(lblPwdRecovery, Pattern.compile(".+"), "", null, (match, alternates) -> recoveryLinkText(match, alternates));
            }
        }

        // Load the password change link
        if (customization.isChangePasswordFromUrl()) {
            String urlCredentialsChange = customization.getChangePasswordUrl();
            if (urlCredentialsChange != null) {
                stringProvider = controller.getStorage();
                String urlPwdChange = stringProvider.getString("loginscreen_lblPasswordChange");
                TextView lblPwdChange = (TextView) findViewById(R.id.loginscreen_lblpasswordchange);
                lblPwdChange.setText(urlPwdChange);
                // Same linking as the recovery label, but the transform filter returns the
                // password-change URL.
                Linkify.addLinks(lblPwdChange, Pattern.compile(".+"), "", null, (match, alternates) -> passwordChangeLinkText(match, alternates));
            }
        }

        // Runs only after every field view has been looked up above.
        loginPresenter.fillFields();

        AuthenticationReporter analytics = AuthenticationReporter.create(AnalyticsManager.monitor);
        analytics.reportAuthenticationStarted();
    }

    private String recoveryLinkText(Matcher match, String alternates) {
        // The match and alternates are ignored; every match becomes the configured recovery URL.
        return customization.getCredentialsRecoveryUrl();
    }

    private String passwordChangeLinkText(Matcher match, String alternates) {
        return customization.getChangePasswordUrl();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Falls back to the superclass when there is no display manager or it has no dialog for
        // this id.
        Dialog dialog = null;
        if (dialogController != null) {
            dialog = dialogController.getDialog(id);
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with addVisibleActivity in onResume, so the manager only sees this activity as
        // visible between resume and pause.
        dialogController.removeVisibleActivity(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FontUtils.applyToToolbar((Toolbar)findViewById(R.id.toolbar), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dialogController.addVisibleActivity(this);

        // Reported on every resume, not only on the first creation.
        reportSessionToMonitor();
    }

    private static String usernameSetErrorMessage() {
        return "Cannot set the username in the EditText";
    }

    @Override
    public void setUsername(String argUsername){
        try {
            // Writes into whichever field the current mode uses; any exception is caught and only
            // logged.
            if (signupHelper.isSingleCountrySupported()) {
                phoneInput.getPhoneEditText().setText(argUsername);
            } else {
                usernameEntry.setText(argUsername);
            }
        } catch (Exception e) {
            Logger.errorWith(TAG_LOG, AndroidLoginScreen::usernameSetErrorMessage);
        }
    }

    @Override
    public void setPassword(String argPassword){
        passwordEntry.setText(argPassword);
    }

    @Override
    public void setServerUrl(String argServerUrl) {
        serverEntry.setText(argServerUrl);
    }

    @Override
    public String getUsername(){
        if (signupHelper.isSingleCountrySupported()) {

            String phoneNumber = phoneInput.getPhoneEditText().getText().toString();

            // Blank phone text gives an empty username instead of asking the widget for a number.
            if (StringUtil.isBlank(phoneNumber)) {
                return "";
            }

            return isPhoneNumber(phoneNumber) ? phoneInput.getNumber() : phoneNumber;
        }
        return usernameEntry.getText().toString();
    }

    @Override
    public String getPassword(){
        return passwordEntry.getText().toString();
    }

    @Override
    public String getServerUrl() {
        return serverEntry.getText().toString();
    }

    @Override
    public void goToNextScreen() {
        // The startup flow builds the next screen's intent from this screen's id.
        Intent goToNextScreen = ServiceProvider.createStartupFlow(false, getApplicationContext()).createScreenIntent(getScreenId(), this);
        ServiceProvider.createActivityTracker().start(this, goToNextScreen);
        // Finishing removes the login screen, so back from the next screen does not return here.
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId(){
        return Controller.ScreenID.LOGIN_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public void onBackPressed() {
        // If the loginPresenter doesn't consume the event, then pass it to the application activity.
        if (!loginPresenter.showPreviousScreen()) {
            super.onBackPressed();
        }
    }

    //
    // EVENT HANDLERS
    //

    /**
     * Handles the click on the login button.
     */
    private void onLoginClicked(View view) {

        // The login event with the account-started phase is reported before the presenter saves
        // the entered values.
        AnalyticsParams params = new AnalyticsParams();
        params.put(ExtraKey.PHASE, ExtraValue.ACCOUNT_PHASE_STARTED);
        AnalyticsManager.monitor.trackEventWithParams(Event.LOGIN, params);

        loginPresenter.save();
    }

    //
    // MESSAGE LOGS
    //

    private static String invalidCredentialsMessage() {
        return "Last session encounter an HTTP 401 ERROR, invalid credentials. Forced logout and warning message shown to user.";
    }

    private static String disabledUserMessage() {
        return "Last session encounter an HTTP 403 ERROR, user disabled. Forced logout and dialog shown to user.";
    }

    private static String deletedUserMessage() {
        return "Last session encounter user deleted ERROR. Forced logout and dialog hown to user.";
    }

}
