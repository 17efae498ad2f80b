/*
 * Runs a web-based login inside a WebView, turns the page's events into actions for a view model
 * and reacts to the states that the model emits. configureWebView installs clients that push
 * page-start and load-error actions into stateRelay and load progress into progressSubject.
 * onCreate hands the relay to the view model through dispatch and subscribes to both the model's
 * states and the progress stream. Each state goes to LoginFlowHandler, which loads a URL, starts
 * login through the authentication controller, or shows a dialog that closes the screen.
 * initDependencies must run after webView is looked up, because the handler keeps that WebView
 * reference.
 */
package com.gallavio.ui.mobileconnect;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.UiUtils;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginListener;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.domain.mobileconnect.MobileConnectViewModel;
import com.gallavio.domain.mobileconnect.MobileConnectState;
import com.gallavio.domain.mobileconnect.MobileConnectAction;
import com.gallavio.util.NonFatalErrorReporter;
import com.gallavio.util.NonFatalError;
import com.gallavio.util.RxUtils;
import com.jakewharton.rxrelay3.PublishRelay;

import io.reactivex.rxjava3.subjects.PublishSubject;

import analytics.AnalyticsManager;
import app.analytics.auth.AuthenticationReporter;
import app.dialog.DialogHelper;
import app.display.ScreenNavigator;
import app.factory.ServiceProvider;
import app.localization.MessageResolver;
import app.navigation.ViewModelFactory;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class MobileConnectLoginScreen extends ScreenBasicFragmentActivity implements LoginListener {

    /**
     * Assigned in onCreate from the layout, then shared with LoginFlowHandler, which loads URLs
     * into it.
     */
    protected WebView webView;
    /**
     * Holds the last dialog that LoginFlowHandler passed back through setDialog, so that onPause
     * can dismiss it.
     */
    private Dialog dialog;
    private MobileConnectViewModel viewModel;
    /**
     * Receives page-start and load-error actions from the WebViewClient and is handed to the view
     * model in onCreate as its input stream.
     */
    private PublishRelay<MobileConnectAction> stateRelay = PublishRelay.create();
    /**
     * Carries load progress from the WebChromeClient; onCreate observes it on the main thread
     * before updating the progress bar.
     */
    PublishSubject<Integer> progressSubject = PublishSubject.create();
    /**
     * -1 means no wait dialog is showing; any other value is the id returned by showInfoDialog,
     * kept so the same dialog can be dismissed.
     */
    private int progressDialogId = -1;

    private LoginFlowHandler loginFlow;
    private ProgressBar progressBar;

    private DialogHelper dialogFactory;
    private MessageResolver strings;
    private ScreenNavigator navigator;
    private SkipWelcomeScreenCustomization skipWelcome;

    /**
     * Enables JavaScript and DOM storage, turns off saved passwords and form data, and allows
     * multiple windows. On tablets, as flagged by R.bool.isTablet, it swaps the user agent for the
     * mobile form from UiUtils.toMobileUserAgent.
     */
    private void configureWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        if (getResources().getBoolean(R.bool.isTablet)) {
            String ua = webView.getSettings().getUserAgentString();
            webView.getSettings().setUserAgentString(UiUtils.toMobileUserAgent(ua));
        }

        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);

        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears every cookie, so a session from an earlier login does not carry into this one.
        cookieManager.removeAllCookie();

        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                // Each page start is reported with its URL, which leaves the view model to decide
                // the next state from the address.
                stateRelay.accept(MobileConnectAction.pageStarted(url));
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                final String mimeType = "text/html";
                final String encoding = null;

                // Overriding this method prevents the webview from displaying an HTML formated error.
                String fakeHTMLData = "<html></html>";
                // The empty document is loaded with the failing URL as both base and history URL,
                // so the view stays tied to the address that failed.
                webView.loadDataWithBaseURL(failingUrl, fakeHTMLData, mimeType, encoding, failingUrl);

                // The failure is reported only after the blank page is loaded, with the failing
                // URL and the WebView error code.
                stateRelay.accept(MobileConnectAction.loadError(failingUrl, errorCode));
            }

        };

        WebChromeClient webChromeClient = new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Values run from 0 to 100; updateProgress hides the bar when 100 arrives.
                progressSubject.onNext(newProgress);
            }
        };

        // When called on the main thread, as from onCreate, runOnUiThread runs the lambda at once,
        // so the clients are attached before onCreate continues.
        runOnUiThread(() -> attachWebClients(webView, webClient, webChromeClient));
    }

    /**
     * Shared by the back key with no web history and by the toolbar home button. It shows this
     * screen through the navigator, then moves on to onboarding unless the skip-welcome
     * customization is enabled.
     */
    private void exitLogin() {
        navigator.showScreen(this);
        
        if (!skipWelcome.isSkipWelcomeScreenEnabled()) {
            navigator.goToScreen(Controller.ScreenID.ONBOARDING_SCREEN_ID);
        }
    }

    /**
     * Reads webView, so it must run after findViewById has assigned it. retryLogin is passed to
     * the authentication controller as its callback.
     */
    private void initDependencies() {
        strings = ServiceProvider.getSettings();
        navigator  = ServiceProvider.getAppSettings();
        dialogFactory = ServiceProvider.getNetworkStack();
        skipWelcome = Controller.getInstance().getSkipWelcomeScreenCustomization();

        var authController = ServiceProvider.createSyncScreenController(this, this,
                this::retryLogin);

        // The error reporter is a NonFatalError tagged with this class's simple name and
        // "authentication"; the handler uses it to record unexpected failures.
        loginFlow = new LoginFlowHandler(
                this,
                strings,
                webView,
                dialogFactory,
                authController,
                NonFatalError.create(MobileConnectLoginScreen.class.getSimpleName(), "authentication")
        );
    }

    private static void attachWebClients(@NonNull WebView webView,
            @NonNull WebViewClient webViewClient,
            @NonNull WebChromeClient webChromeClient) {

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Shows a dialog telling the user that the account is disabled.
     * Confirming it closes this screen.
     */
    private void retryLogin() {
        loginFlow.showUserDisabled();
    }

    /**
     * For example, 45 sets the bar to 45 and keeps it visible, while 100 sets it full and removes
     * it from the layout.
     */
    private void updateProgress(Integer progress) {
        progressBar.setProgress(progress);

        if(progress == 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    //region ScreenActivity

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Guarded by progressDialogId, so calls made while a dialog is already showing do nothing and
     * only one wait dialog exists at a time.
     */
    protected void showProgressDialog() {
        if (progressDialogId == -1) {
            String msg = strings.getString("message_please_wait");
            progressDialogId = Controller.getInstance().getConnectionProvider().showInfoDialog(this, msg);
        }
    }

    /**
     * Resets the id to -1 after dismissing, so that the next showProgressDialog call creates a new
     * dialog; does nothing when none is showing.
     */
    protected void hideProgressDialog() {
        if (progressDialogId != -1) {
            Controller.getInstance().getConnectionProvider().dismissProgressDialog(this, progressDialogId);
            progressDialogId = -1;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's page history first and leaves login only when no
        // earlier page is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            exitLogin();
        }
    }

    //endregion


    //region Android framework overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate, which already installs the AppCompat decor.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        //Here we create the viewModel that will handle the state of this screen and the logic to navigate from one state to another
        viewModel = ViewModelProviders.of(this, ViewModelFactory.getInstance()).get(MobileConnectViewModel.class);

        setContentView(R.layout.actoauth2);

        // Must come before initDependencies and configureWebView, which both use this field.
        webView = findViewById(R.id.oauth2_webview);

        initDependencies();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));


        configureWebView(webView);

        if (getSupportActionBar() != null ){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.oauth2_progressbar_Horizontal);

        //Here we subscribe to changes from the view model, which represent the main state of the screen
        createLifecycleDisposable().add(
                viewModel
                        .getStates()
                        .subscribe(this::handleState, RxUtils.logError)
        );

        //Here we tell the view model what kind of events it will be listening to and processing to change the state of the screen
        viewModel.dispatch(stateRelay);

        //Here we subscribe to the progress of the webView to update the progressBar accordingly
        createLifecycleDisposable().add(
                progressSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::updateProgress, RxUtils.logError));

        //Track start of authentication
        var tracker = AuthenticationReporter.create(AnalyticsManager.monitor);

        // Reported each time the activity is created, including recreation after a configuration
        // change.
        tracker.reportAuthenticationStarted();
    }


    @Override
    public void onLoginSuccessful() {
        // Restore is allowed in the startup flow; the intent it builds is started through the
        // activity tracker, and finish then removes the login screen from the back stack.
        boolean isRestoreAllowed = true;
        Intent intent = ServiceProvider.createStartupFlow(isRestoreAllowed, getApplicationContext())
                .createScreenIntent(getScreenId(), this);

        ServiceProvider.createActivityTracker().start(this, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up button leaves login directly, without stepping back through the
                // web history the way the back key does.
                exitLogin();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        
        // A dialog handed back by the handler is dismissed and cleared here, so it does not
        // outlive the paused activity.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
            setDialog(null);
        }
    }

    //endregion

    private void handleState(MobileConnectState state) {loginFlow.handleState(state);}

    /**
     * Maps each view-model state to a UI reaction. It holds the screen so it can show or hide the
     * wait dialog, store dialogs and finish the activity.
     */
    protected static class LoginFlowHandler {

        private final MobileConnectLoginScreen screen;
        private final MessageResolver strings;
        private final DialogHelper dialogs;
        private final WebView webView;
        /**
         * Created by createSyncScreenController; its startLogin runs when the state is
         * NeedStorageNoUpgradeViewState.
         */
        private final AuthenticationController skipHandler;
        private final NonFatalErrorReporter errorReporter;

        public LoginFlowHandler(@NonNull MobileConnectLoginScreen screen,
                        @NonNull MessageResolver stringsResolver,
                        @NonNull WebView webView,
                        @NonNull DialogHelper dialogFactory,
                        @NonNull AuthenticationController skipHandler,
                        @NonNull NonFatalErrorReporter errorReporter
        ) {
            this.screen = screen;
            this.strings = stringsResolver;
            this.dialogs = dialogFactory;
            this.webView = webView;
            this.skipHandler = skipHandler;
            this.errorReporter = errorReporter;
        }

        /**
         * The cast holds because this is only reached from the retry action of the IdleViewState
         * branch.
         */
        private void loadRedirectUrl(MobileConnectState viewState) {
            String url = ((MobileConnectState.IdleViewState) viewState).getUrl();
            webView.loadUrl(url);
        }

        /**
         * The wait dialog is shown only for FailedViewState and hidden for every other state,
         * before any branch runs. After that, the first matching state type is handled and the
         * method returns; a state that matches none, FailedViewState included, changes nothing but
         * the dialog.
         */
        public void handleState(@NonNull MobileConnectState state) {

            if (state instanceof MobileConnectState.FailedViewState) {
                screen.showProgressDialog();
            } else {
                screen.hideProgressDialog();
            }

            if (state instanceof MobileConnectState.EmailNotSetViewState) {
                webView.loadUrl(((MobileConnectState.EmailNotSetViewState) state).getUrl());
                return;
            }

            if (state instanceof MobileConnectState.NeedStorageNoUpgradeViewState) {
                skipHandler.startLogin();
                return;
            }

            if (state instanceof MobileConnectState.IdleViewState) {

                // Offers a retry that reloads the state's URL and a cancel that finishes the
                // screen.
                String errorMessage = strings.getString("webview_error_message_generic");
                String button1 = strings.getString("webview_error_button_try_again");
                String button2 = strings.getString("webview_error_button_cancel");

                Runnable runAction = () -> loadRedirectUrl(state);
                Runnable cancelAction = screen::finish;

                dialogs.createConfirmObservable(screen,
                                                null, errorMessage,
                                                button1, runAction,
                                                button2, cancelAction);
                return;
            }

            if (state instanceof MobileConnectState.AutoPausedViewState) {
                var viewState = (MobileConnectState.AutoPausedViewState) state;
                // A CancelledByUser failure closes the screen silently. Any other throwable shows
                // a one-button dialog that finishes the screen, is stored through setDialog so
                // onPause can dismiss it, and is recorded as a non-fatal error.
                if (viewState.getThrowable() instanceof MobileConnectViewModel.CancelledByUser) {
                    screen.finish();
                } else {
                    Runnable action = screen::finish;
                    String errorMessage = strings.getString("mobileconnect_error_message_generic");
                    String button1 = strings.getString("mobileconnect_error_message_ok_button");

                    dialogs.createConfirmObservable(screen, null,
                            errorMessage, button1, action, null, null
                            ).subscribe(screen::setDialog, RxUtils.logError);

                    errorReporter.recordException(viewState.getThrowable());
                }

                return;
            }

            if (state instanceof MobileConnectState.NeedStorageViewState) {
                var viewState = (MobileConnectState.NeedStorageViewState) state;

                // The message is resolved from the state's error code within the "mobileconnect"
                // group of messages.
                String message = strings.getErrorMessage(viewState.getSapiErrorCode(),
                        "mobileconnect");

                String button1 = strings.getString("mobileconnect_error_message_ok_button");

                Runnable action = screen::finish;

                dialogs.createConfirmObservable(screen, null, message,
                        button1, action, null, null
                        ).subscribe(screen::setDialog, RxUtils.logError);

                return;
            }
        }

        public void showUserDisabled() {
            var title = strings.getString("mobileconnect_error_message_user_disabled");
            var button = strings.getString("mobileconnect_error_message_ok_button");

            dialogs.showOneButtonDialog(screen, null, title,
                    button, screen::finish);
        }
    }
}
