/*
 * Runs the signup activity through three panels: credentials, captcha and SMS-code wait. Each
 * panel is inflated once in onCreate, and showLayout makes the needed one the single child of a
 * container while recording which is current for analytics and state saving. A
 * SignupScreenController built in onCreate holds the signup logic. The activity forwards clicks,
 * back presses and retrieved SMS messages to it, and it calls back through the SignupScreen
 * getters, setters and show methods, which post view work with runOnUiThread. Field contents,
 * captcha bytes, the current panel and the controller state are saved to the Bundle and restored,
 * with the controller resumed before the saved panel is shown again. Optional extras are an SMS
 * Retriever broadcast receiver and a phone-number hint picker whose result returns through
 * onActivityResult.
 */
package com.gallavio.android.activities;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.ActivityName;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.AccountHelper;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SignupScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.domain.signup.CaptchaManager;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import io.reactivex.subjects.PublishSubject;

import it.sephiroth.android.library.tooltip.Tooltip;

import network.ApiProvider;
import network.NetworkStatus;
import network.SignupApi;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import analytics.AnalyticsTracker;
import base.BaseActivity;
import factory.ComponentFactory;
import java.util.Optional;
import functional.ValueConsumer;
import funnel.SignupFunnel;
import rx.UiSchedulers;
import screens.SignupScreen;
import settings.AccountSettings;

public class AndroidSignupScreen
    extends BaseActivity
    implements SignupScreen {

    /**
     * Receives SMS Retriever broadcasts and passes a retrieved message to the controller given at
     * construction; the activity registers it only when SMS auto-verification is enabled.
     */
    public class SmsReceiver extends BroadcastReceiver {
        SignupScreenController controller;

        public SmsReceiver(SignupScreenController controller) {
            this.controller = controller;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the retriever action is handled; any other intent returns with no effect.
            if(SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // The status extra separates a delivered message from a timeout; status codes
                // other than these two fall through the switch and are ignored.
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                switch (status.getStatusCode()) {
                    // SMS received
                    case CommonStatusCodes.SUCCESS:
                        Logger.info("AndroidSignupScreen", () -> describeSmsReceived());
                        // The full message body is passed to onSmsReceived as it is, not a code
                        // parsed out of it.
                        String smsCode = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        SignupScreenController screenController = controller;

                        // Set the code in the textfield
                        if(screenController == null) {
                            // With no controller, the message is logged and dropped instead of
                            // throwing inside the broadcast callback.
                            Logger.error("AndroidSignupScreen", () -> describeNullController());
                            return;
                        }
                        screenController.onSmsReceived(smsCode);
                        break;

                    // Waiting for SMS timed out
                    case CommonStatusCodes.TIMEOUT:
                        Logger.info("AndroidSignupScreen", () -> describeSmsTimeout());
                        break;
                }
            }
        }

        private String describeSmsReceived() {
            return "SMS validation received";
        }

        private String describeNullController() {
            return "Screen controller is null";
        }

        private String describeSmsTimeout() {
            return "SMS validation timeout";
        }
    }

    /**
     * Names the panel currently on screen. Each value carries the analytics activity name used for
     * screen tracking, so the SMS wait panel is reported apart from the other three.
     */
    private enum CurrentDisplayedLayout {
          None(ActivityName.SignUpScreen)
        , Credentials(ActivityName.SignUpScreen)
        , Captcha(ActivityName.SignUpScreen)
        , SmsWait(ActivityName.SignUpSmsScreen);

        private ActivityName activityName;

        CurrentDisplayedLayout(ActivityName activityName) {
            this.activityName = activityName;
        }

        /**
         * Maps a saved ordinal back to a value, and any ordinal it does not recognise yields None.
         * For example, Captcha.ordinal() is 2, so 2 gives Captcha and 7 gives None.
         */
        public static CurrentDisplayedLayout fromOrdinal(int i) {
            if(Credentials.ordinal() == i) {
                return Credentials;
            } else if(Captcha.ordinal() == i) {
                return Captcha;
            } else if(SmsWait.ordinal() == i) {
                return SmsWait;
            } else {
                return None;
            }
        }

        public ActivityName getActivityName() {
            return activityName;
        }
    }

    private static String describeCountryError() {
        return "Unable to get the Country Code ISO 2 from the phone number. Return empty string";
    }

    private DialogManager dialogHandler;
    private SignupScreenController screenController;

    /**
     * Set by showLayout, read by logScreenView, and saved as an ordinal in onSaveInstanceState.
     */
    private CurrentDisplayedLayout displayedLayout = CurrentDisplayedLayout.None;
    /**
     * Bytes of the last captcha image shown, kept so the image can be written to the saved state;
     * it is null until an image has been shown.
     */
    private byte[] captchaBytes;

    private ImageView captchaImage;
    private EditText tokenField;
    private EditText passwordField;
    private EditText serverField;
    /**
     * Only one of phoneField and countryPhoneInput is assigned, depending on isSingleCountryCode;
     * the other stays null, so each phone access below branches on that same flag.
     */
    private EditText phoneField;

    private IntlPhoneInput countryPhoneInput;

    /**
     * Holds at most one of the three panel wrappers at a time, managed by showLayout.
     */
    private ViewGroup signupContainer; // The container of the signup screen
    private ViewGroup credentialsLayout;
    private ViewGroup captchaLayout;
    private ViewGroup smsLayout;

    private SystemInformation systemInfo;

    private AccountSettings accountSettings;

    private SmsReceiver smsReceiver;

    private static String describeSmsRegistration() {
        return "Registering SMS Validation broadcast receiver";
    }

    /**
     * Request code passed to startIntentSenderForResult for the hint picker and matched in
     * onActivityResult to recognise its result.
     */
    private final int hintRequestCode = 12345;

    @Override
    protected void logScreenView(Activity act) {
        // Reports the panel recorded in displayedLayout, which is why showLayout calls this after
        // every switch.
        AnalyticsTracker.INSTANCE.trackScreen(this, displayedLayout.getActivityName(), null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInitializer androidApp = AppInitializer.getInstance(this);
        Controller controller = androidApp.getController();
        Configuration configuration = androidApp.getConfiguration();

        systemInfo = controller.getSystemInformation();

        Account account = AccountHelper.getNativeAccount(this);

        // If a native account already exists and multiple accounts are not supported, the user is
        // warned and the connection provider handles the case; onCreate then still goes on to
        // build the screen.
        if(account != null && !configuration.isMultipleAccountsSupported()) {
            // Only one account is supported
            Toast.makeText(this, getString(R.string.alert_one_account_supported_1) + " " +
                    getString(R.string.account_label) + " " +
                    getString(R.string.alert_one_account_supported_2),
                    Toast.LENGTH_LONG).show();
            controller.getConnectionProvider().handleUnsupportedAccount(this);
        }

        accountSettings = androidApp.getAccountSettings();
        dialogHandler = androidApp.getDialogManager();

        setContentView(R.layout.actsignup);

        signupContainer = (ViewGroup) findViewById(R.id.signup_container);

        // Load the XML views
        credentialsLayout = new LinearLayout(this);
        captchaLayout = new LinearLayout(this);
        smsLayout = new LinearLayout(this);

        // Each panel is inflated into its own LinearLayout wrapper once, so switching panels swaps
        // wrappers and the fields keep their contents across switches.
        View.inflate(this, R.layout.vwsignupcredentials, credentialsLayout);
        View.inflate(this, R.layout.vwsignupcaptcha, captchaLayout);
        View.inflate(this, R.layout.vwsignupsms, smsLayout);

        View authInput;
        // Single-country mode uses a plain text field; otherwise the international input with a
        // country picker is used, and a tooltip points at its picker.
        if(systemInfo.isSingleCountryCode()) {
            phoneField = (EditText) credentialsLayout.findViewById(R.id.normal_signupscreen_lblphone);
            authInput = credentialsLayout.findViewById(R.id.normal_signupscreen_lblphone_container);
        } else {
            countryPhoneInput = (IntlPhoneInput) credentialsLayout.findViewById(R.id.signupscreen_lblphone);
            authInput = countryPhoneInput;
            showCountryTooltip();
        }

        authInput.setVisibility(View.VISIBLE);

        authInput.setClickable(true);
        // Focus goes to the phone input only on screens of density 2 or more; see isHighDensity.
        if(isHighDensity()) {
            authInput.requestFocus();
        }

        String defaultDialCode = getResources().getString(R.string.default_country_code);

        // The dial-code resource is parsed as an integer, so "44" gives 44; any exception from
        // parsing or applying it is logged and screen setup continues.
        if (StringUtil.isNotEmpty(defaultDialCode)) {
            try {
                int dialCode = Integer.parseInt(defaultDialCode);
                countryPhoneInput.setDefaultByDialCode(dialCode);
            } catch (Exception e) {
                // do not complain, we can keep going and show the phone number field anyway
                Logger.error("AndroidSignupScreen", () -> describeDialCodeError(defaultDialCode));
            }
        }

        // Every touch on the phone input is pushed into this subject so the stream below can count
        // releases. The listener returns false, so the view still handles each touch normally.
        PublishSubject<MotionEvent> touchSubject = PublishSubject.create();
        authInput.setOnTouchListener((v, event) -> {
            touchSubject.onNext(event);
            return false;
        });

        // Show the server field after the tenth touch release on the phone input
        getDisposables().add(touchSubject
                .filter(event -> event.getAction() == MotionEvent.ACTION_UP)
                .skip(9)
                .firstElement()
                .B(UiSchedulers.mainThread())
                .subscribe(event -> onPhoneTouchReleased(event),
                        RxUtils.ERROR_CONSUMER,
                        () -> authInput.setOnTouchListener(null)))
        ;

        passwordField = (EditText)credentialsLayout.findViewById(R.id.account_password_entry);
        serverField = (EditText)credentialsLayout.findViewById(R.id.account_server_entry);

        tokenField = (EditText)captchaLayout.findViewById(R.id.signupscreen_lbltoken);

        CaptchaManager captchaManager = ComponentFactory.getCaptchaManager();
        // The captcha manager decides whether the token keyboard is numeric or plain text.
        if(captchaManager.getKeyboardType() == CaptchaManager.KeyboardTypeForCaptcha.Numeric) {
            tokenField.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            tokenField.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Make sure the token field is focusable in touch mode
        tokenField.setFocusableInTouchMode(true);

        tokenField.requestFocus();

        captchaImage = (ImageView)captchaLayout.findViewById(R.id.signupscreen_imgcaptcha);

        Button signupButton = (Button) credentialsLayout.findViewById(R.id.signupscreen_btnsignup);
        signupButton.setOnClickListener(v -> onSignupClicked(v));

        Button captchaButton = (Button) captchaLayout.findViewById(R.id.signupscreen_btncaptcha);
        captchaButton.setOnClickListener(v -> onCaptchaClicked(v));

        // Called on the UI thread, so runOnUiThread runs the switch at once and the credentials
        // panel is in the container before the controller is created.
        showCredentials();

        SignupApi asgn = ApiProvider.getSignupApi();
        NetworkStatus hnc = ComponentFactory.getNetworkStatus();

        // The controller receives this activity as its SignupScreen, so its requests come back
        // through the show methods and field accessors below.
        screenController = new SignupScreenController(controller
                , this
                , asgn
                , captchaManager
                , hnc
                , getApplicationContext()
                , ComponentFactory.getDeviceInfo(getApplicationContext())
                , accountSettings);

        screenController.initialize();
        // After initialize, the recorded panel is reset to None while the credentials panel is
        // still in the container. A save before the next switch therefore stores None, which
        // restore handles like Credentials by changing nothing.
        displayedLayout = CurrentDisplayedLayout.None;

        Customization customization = androidApp.getCustomization();

        // The SMS receiver is registered only for validation modes 2 and 3.
        boolean autoVerifyEnabled = customization.getSmsValidationMode() == 2
                || customization.getSmsValidationMode() == 3;

        if(autoVerifyEnabled) {
            registerSmsReceiver();
        }

        if(!systemInfo.isSingleCountryCode()) {
            showCountryTooltip();
        }

        // The hint result is written into whichever phone field is active, through autofillPhone.
        if(ComponentFactory.getPhoneHintSettings(customization).isEnabled()) {
            requestPhoneHint(s -> autofillPhone(s));
        }

        SignupFunnel
            .with(AnalyticsTracker.INSTANCE)
            .start();
    }

    /**
     * Replaces any open tooltips with one anchored below the country spinner, its text read from
     * the stored language string "signup_flag_tip". It returns at once in single-country mode,
     * where countryPhoneInput is null.
     */
    private void showCountryTooltip() {

        if (countryPhoneInput == null || countryPhoneInput.getCountrySpinner() == null) {
            return;
        }

        // Clearing first means the two calls onCreate makes in multi-country mode leave one
        // tooltip, not two.
        Tooltip.removeAll(this);

        Controller controller = Controller.getInstance();
        String tip = controller.getStorage().getLanguage("signup_flag_tip");

        Tooltip.make(this,
            new Tooltip.Builder().anchor(countryPhoneInput.getCountrySpinner(),
                       Tooltip.Gravity.BOTTOM)
                .closePolicy(Tooltip.ClosePolicy.g, 4000L)
                .d(true)
                .text(tip)
                .i(true)
                .j(true)
                .k(R.style.tool_tip_balloon_layout))
            .a();
    }

    private static String describeDialCodeError(String s) {
        return "Failed to set default dial code from: " + s;
    }

    /**
     * Runs once, on the tenth release counted by the stream in onCreate, and shows the server
     * entry container.
     */
    private void onPhoneTouchReleased(MotionEvent e) throws Exception {
        showServerField();
    }

    private void showServerField() {
        findViewById(R.id.account_server_entry_container).setVisibility(View.VISIBLE);
    }

    /**
     * Posts the switch to the UI thread so the controller can request a panel change from any
     * thread.
     */
    private void showLayoutOnUi(final CurrentDisplayedLayout d
                                    ,final View v) {

        runOnUiThread(() -> showLayout(d, v));

    }

    /**
     * The guard is needed because the receiver exists only when auto-verification registered it,
     * and unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private void unregisterSmsReceiver() {
        if(smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }

    private void registerSmsReceiver() {

        Logger.info("AndroidSignupScreen", () -> describeSmsRegistration());

        smsReceiver = new SmsReceiver(screenController);

        IntentFilter filter = new IntentFilter();
        filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);

        // Passing SmsRetriever.SEND_PERMISSION limits delivery to broadcasters that hold that
        // permission.
        registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Checking the level first avoids building the log string when debug logging is off.
        if(Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("AndroidSignupScreen", "onCreateDialog: " + id);
        }

        Dialog retValue = null;

        // The shared dialog manager gets the first chance to build the dialog; a null from it, or
        // a missing manager, falls back to the framework.
        if(dialogHandler != null) {
            retValue = dialogHandler.createDialog(id);
        }

        if(retValue != null) {
            return retValue;
        } else {
            return super.onCreateDialog(id);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, if there was one.
        unregisterSmsReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Detaching here and attaching in onResume ties the shared dialog manager to this activity
        // only while it is in the foreground.
        dialogHandler.detachActivity(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Each value is restored only when its key is present.
        if(savedInstanceState.containsKey("captcha_token")) {
            setCaptchaToken(savedInstanceState.getString("captcha_token"));
        }

        if(savedInstanceState.containsKey("captcha_image")) {
            setCaptchaImage(savedInstanceState.getByteArray("captcha_image"));
        }

        if(savedInstanceState.containsKey("account_username")) {
            setPhoneNumber(savedInstanceState.getString("account_username"));
        }

        if(savedInstanceState.containsKey("account_password")) {
            setPassword(savedInstanceState.getString("account_password"));
        }

        // The controller's state is set and resumed before the saved panel is shown again below.
        if(savedInstanceState.containsKey("controller_state")) {
            screenController.setState(savedInstanceState.getInt("controller_state"));
            screenController.resumeFromState();
        }

        CurrentDisplayedLayout layout =
            CurrentDisplayedLayout.fromOrdinal(
                savedInstanceState.getInt("layout"
                    ,CurrentDisplayedLayout.None.ordinal()));

        // Credentials and None need no action because onCreate already put the credentials panel
        // in place.
        switch(layout) {
            case Credentials:
                break;
            case Captcha:
                showCaptcha();
                break;
            case SmsWait:
                showSmsWaitScreen();
                break;
            case None:
                break;
        }


        // The code is restored after the SMS panel is shown again, because showSmsWait clears the
        // code field; restoring it earlier would lose it.
        if(savedInstanceState.containsKey("validation_code")) {
            setValidationCode(savedInstanceState.getString("validation_code"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        dialogHandler.attachActivity(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved by ordinal and turned back into a panel by fromOrdinal.
        outState.putInt("layout", displayedLayout.ordinal());


        // The image is saved only once one has been shown, while the text fields and controller
        // state are always saved, even when empty.
        if(captchaBytes != null) {
            outState.putByteArray("captcha_image", captchaBytes);
        }

        outState.putString("captcha_token", getCaptchaToken());

        outState.putString("validation_code", getSmsCode());

        outState.putString("account_username", getPhoneNumber());
        outState.putString("account_password", getPassword());

        outState.putInt("controller_state", screenController.getState());
    }

    @Override
    public void showSmsWaitScreen() {
        runOnUiThread(() -> showSmsWait());
    }

    /**
     * Sends the code typed in the SMS panel to the controller; the view argument is unused.
     */
    private void onContinueClicked(EditText validationCode, View v) {
        String code = validationCode.getText().toString();
        screenController.validateSmsCode(code);
    }

    private void onCaptchaClicked(View v) {
        screenController.submitCaptcha();
    }

    private void onSignupClicked(View v) {
        screenController.signup();
    }

    /**
     * The field is looked up on each call, and a missing field is skipped instead of throwing.
     */
    private void setSmsCode(String code) {
        EditText edit = (EditText) smsLayout.findViewById(R.id.signupscreen_lblsmscode);
        if(edit != null) {
            edit.setText(code);
        }
    }

    /**
     * Returns "" when the field is missing, so the saved validation code is never null.
     */
    private String getSmsCode() {
        EditText edit = (EditText) smsLayout.findViewById(R.id.signupscreen_lblsmscode);
        if(edit != null) {
            return edit.getText().toString();
        } else {
            return "";
        }
    }

    /**
     * Public entry point that posts the code into the SMS field on the UI thread.
     */
    public void setValidationCode(final String code) {
        runOnUiThread(() -> setSmsCode(code));
    }

    /// <summary>
    /// Shows the credentials view
    /// </summary>
    @Override
    public void showCredentials() {
        showLayoutOnUi(CurrentDisplayedLayout.Credentials, credentialsLayout);
    }

    /// <summary>
    /// Shows the captcha view
    /// </summary>
    @Override
    public void showCaptcha() {
        showLayoutOnUi(CurrentDisplayedLayout.Captcha, captchaLayout);
    }

    /// <summary>
    /// Shows the sms validation wait view
    /// </summary>
    private void showSmsWait() {

        // Shows the phone number the controller holds, not the text in the credentials field.
        TextView lbltext = (TextView) smsLayout.findViewById(R.id.signupscreen_lblphonenumber);
        lbltext.setText(screenController.getPhoneNumber());

        final EditText lblValidationCode = (EditText) smsLayout.findViewById(R.id.signupscreen_lblsmscode);
        Button signupButton = (Button) smsLayout.findViewById(R.id.signupscreen_btncontinue);
        // The listener is bound again each time this panel is shown and captures the code field
        // found just above.
        signupButton.setOnClickListener(v -> onContinueClicked(lblValidationCode, v));

        showLayoutOnUi(CurrentDisplayedLayout.SmsWait, smsLayout);

        // Cleared after the switch so an earlier visit's code does not linger; state restore sets
        // a saved code again afterwards.
        lblValidationCode.setText("");
        lblValidationCode.requestFocus();
    }

    /**
     * Makes v the container's only child. If another single child is present it is replaced, an
     * empty container gets v added, and v already in place is left alone. A container holding two
     * or more children is not changed.
     */
    private void showLayout(CurrentDisplayedLayout layout, View v) {
        displayedLayout = layout;

        if(signupContainer.getChildCount() == 1
                && signupContainer.getChildAt(0) != v){
            signupContainer.removeView(signupContainer.getChildAt(0));
            signupContainer.addView(v);
        } else if (signupContainer.getChildCount() == 0) {
            signupContainer.addView(v);
        }
        // Logged after every call, including when v was already showing.
        logScreenView(this);
    }

    private static String describeUsernameError() {
        return "Cannot set the username in the EditText";
    }

    private void showCaptchaImage(byte[] captchaImage) {
        // Decodes the whole array into a bitmap for display and keeps the raw bytes for
        // onSaveInstanceState.
        Bitmap temp = BitmapFactory.decodeByteArray(captchaImage, 0, captchaImage.length);
        this.captchaImage.setImageBitmap(temp);
        this.captchaBytes = captchaImage;
    }

    private void setTokenText(String text) {
        tokenField.setText(text);
    }

    /**
     * A density of 2.0 or 3.0 passes, while 1.5 does not.
     */
    private boolean isHighDensity() {
        return getResources().getDisplayMetrics().density >= 2;
    }

    /**
     * Records the autofill event, then fills the active phone field: the plain field in
     * single-country mode, otherwise the international input's edit text.
     */
    private void autofillPhone(String hint) {

        AnalyticsTracker.INSTANCE.trackEvent(Event.SIGNUP_PHONE_AUTOFILL);

        if(systemInfo.isSingleCountryCode()) {
            phoneField.setText(hint);
        } else {
            countryPhoneInput.getPhoneEditText().setText(hint);
        }
    }

    /**
     * Passes the string read from the credential to the waiting consumer.
     */
    private static void acceptCredential(Credential c, ValueConsumer<String> p) {
        String phoneHint = c.u0();
        p.accept(phoneHint);
    }

    private static String describePhonePromptFailure() {
        return "Failed to prompt for user's phone number";
    }

    /**
     * Stores the handler and starts the system hint picker, whose result arrives in
     * onActivityResult under hintRequestCode. Any throwable is logged and signup continues without
     * a hint.
     */
    public void requestPhoneHint(ValueConsumer<String> phoneNumberHandler) {
        try {
            GoogleApiClient apiClient = new GoogleApiClient.Builder(this)
                    .a(Auth.b)
                    .build();

            // Stored before the picker starts so the handler is in place when the result comes
            // back.
            pendingHintCallback = Optional.of(phoneNumberHandler);

            HintRequest hintRequest = new HintRequest.Builder()
                    .b(true)
                    .build();

            PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest);
            startIntentSenderForResult(intent.getIntentSender(),
                    hintRequestCode, null, 0,
                    0, 0);

        } catch (Throwable t) {
            Logger.errorWithException("AndroidSignupScreen"
                    ,() -> describePhonePromptFailure(), t);
        }
    }

    /**
     * The handler waiting for the hint picker result; it is empty when no request is outstanding.
     */
    private Optional<ValueConsumer<String>> pendingHintCallback =
            Optional.empty();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes pass through untouched. For this code the handler runs
        // only on RESULT_OK with a credential present, and it is cleared in every case, including
        // a cancelled picker.
        if (requestCode == hintRequestCode) {
            if (resultCode == RESULT_OK) {
                Credential cred = data.getParcelableExtra(Credential.EXTRA_KEY);
                if(cred != null) {
                    pendingHintCallback.ifPresent(p -> acceptCredential(cred, p));
                }
            }
            pendingHintCallback = Optional.empty();
        }
    }

    @Override
    public void onBackPressed() {
        // The controller handles back first; the default behaviour runs only when it returns
        // false.
        if (!screenController.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void setPassword(String p) {
        passwordField.setText(p);
        // Moves the cursor to the end of the restored text.
        passwordField.setSelection(p.length());
    }

    @Override
    public void setPhoneNumber(String n) {
        // Any exception while writing the number is logged instead of propagated.
        try {
            if(systemInfo.isSingleCountryCode()) {
                phoneField.setText(n);
                phoneField.setSelection(n.length());
            } else {
                countryPhoneInput.setNumber(n);
            }
        } catch (Exception e) {
            Logger.error("AndroidSignupScreen", () -> describeUsernameError());
        }
    }

    @Override
    public void setCaptchaToken(String t) {
        runOnUiThread(() -> setTokenText(t));
    }

    @Override
    public void setCaptchaImage(byte[] d) {
        runOnUiThread(() -> showCaptchaImage(d));
    }

    @Override
    public void setServer(String s) {
        serverField.setText(s);
        serverField.setSelection(s.length());
    }

    @Override
    public String getPassword() {
        return passwordField.getText().toString();

    }

    @Override
    public String getPhoneNumber() {

        if(systemInfo.isSingleCountryCode()) {
            return phoneField.getText().toString();
        } else {
            return countryPhoneInput.getNumber();
        }
    }

    @Override
    public String getCountryIso2() {

        try {
            // Single-country mode has no selected country and returns "", and so does any
            // exception while reading the selection.
            if(systemInfo.isSingleCountryCode()) {

                return "";
            } else {
                return countryPhoneInput.getSelectedCountry().b();
            }
        } catch (Exception e) {
            Logger.errorWithException("AndroidSignupScreen"
            , () -> describeCountryError()
            , e);
            return "";
        }
    }

    @Override
    public String getCaptchaToken() {
        return tokenField.getText().toString();

    }

    @Override
    public String getServer() {
        return serverField.getText().toString();
    }

    @Override
    public void openNextScreen() {
        // Builds the post-signup intent, navigates to it and finishes this activity, so pressing
        // back does not return to signup.
        Intent intent =
            ComponentFactory.getPostSignupIntentProvider(false, this.getApplicationContext())
               .apply(this);

        ComponentFactory.getActivityNavigator()
           .navigate(this, intent);

        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SIGNUP_SCREEN_ID;
    }

    @Override
    public Activity getActivityInstance() {
        return this;
    }
}
