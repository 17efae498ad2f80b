/*
 * Runs the WebView sign-in screen. onCreate gets the shared Controller, configures the WebView and
 * builds an OAuth2ScreenController that receives this activity; that controller later calls
 * startOAuth2WebView with the URL to open. Each navigation and finished page passes through the
 * inner WebViewClient to the controller for redirect, query and logout handling, while the chrome
 * client drives the horizontal progress bar. A "please wait" dialog is requested at creation and
 * hidden after every finished page; the resumed and progressPending flags hold the request until
 * onResumeFragments. Load errors and account errors end in dialogs that reset authentication and
 * return to onboarding.
 */
package com.gallavio.android.activities;

import android.accounts.Account;
import android.accounts.ActionBarAccountAuthenticatorActivity;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.AccountManagerHelper;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UiUtils;
import com.gallavio.android.controller.AndroidJoinerFactoryController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.util.Logger;

import analytics.AnalyticsManager;
import app.analytics.auth.AuthenticationReporter;
import app.dialog.DialogHelper;
import app.dialog.PlatformLocator;
import app.display.DialogScreen;
import app.factory.ServiceProvider;
import app.ui.font.FontUtils;
import app.localization.MessageResolver;
import app.net.NetworkStatus2;

/**
 * Implements DialogScreen, and this instance is handed to the screen controller in onCreate so
 * that the controller can call the progress, dialog, login and WebView methods below.
 */
public class AndroidOAuth2WebViewScreen extends ActionBarAccountAuthenticatorActivity implements DialogScreen {

    /**
     * App-wide Controller from AppInitializer; it supplies the configuration flags, string
     * storage, customization and connection provider used throughout.
     */
    private Controller controller;

    // An ActivityController used to group all the "cross-cutting" functions, and isolate here
    // their implementation.
    private AndroidDisplayManager activityController;

    /**
     * Set true in onResumeFragments and back to false in onSaveInstanceState; showProgressDialog
     * shows a dialog only while it is true.
     */
    private boolean resumed = false;
    /**
     * Records a progress request made while resumed was false, so onResumeFragments can show it
     * later.
     */
    private boolean progressPending = false;

    private WebView webView;

    /**
     * URL of the last page started; onPageStarted reads the old value before overwriting it.
     */
    private String currentUrl;

    private ProgressBar progressBar;

    // variables to store id dialog being open in the current screen
    private int progressDialogId = -1;

    // Internal components
    private OAuth2WebViewClient webViewClient;

    /**
     * Together with webViewClient, created only in startOAuth2WebView, so both stay null until the
     * controller starts the flow.
     */
    private ProgressChromeClient chromeClient;

    /**
     * Built in onCreate once the WebView exists; every redirect, logout and back-navigation
     * decision goes through it.
     */
    private OAuth2ScreenController uiController;
    /**
     * Looked up by key, for example "message_please_wait" and "dialog_ok".
     */
    private MessageResolver stringResources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, which already installs the AppCompat decor.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        controller = AppInitializer.getInstance().getController();

        // The cast requires the connection provider to be an AndroidDisplayManager; any other type
        // throws ClassCastException here.
        activityController = (AndroidDisplayManager)controller.getConnectionProvider();
        stringResources = controller.getStorage();

        Account account = AccountManagerHelper.getAccount(this);
        // A stored account while the configuration says none was created means another account
        // already exists; the rest of onCreate still runs after closeScreen.
        if (account != null && !controller.getConfiguration().isAccountCreated()) {
            // Only one account is supported: notify the user.

            String message = getString(R.string.alert_one_account_supported_1) + " " +
                             getString(R.string.account_label) + " " +
                             getString(R.string.alert_one_account_supported_2);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            activityController.closeScreen(this);
        }

        // The layout must be set before the toolbar, progress bar and WebView are looked up below.
        setContentView(R.layout.actoauth2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.oauth2_progressbar_Horizontal);
        webView = findViewById(R.id.oauth2_webview);
        // Configured before the screen controller is created and first called, so the WebView
        // settings are in place whatever that controller does next.
        configureWebView(webView);

        uiController = new AndroidJoinerFactoryController(this, controller, this.getApplicationContext());

        // resumed is still false at this point, so this only sets progressPending; the dialog
        // actually appears in onResumeFragments.
        showProgressDialog();

        // Passes true on a fresh start and false when the activity is recreated from saved state.
        uiController.onLogout(savedInstanceState == null);
        // If there has been an HTTP 401 ERROR on last session
        if (controller.getConfiguration().isForcedLogoutPending()) {
            // The three configuration checks are independent, so more than one controller call can
            // happen in a single onCreate; the trace text is supplied lazily through a method
            // reference.
            Logger.traceWith("AndroidOAuth2WebViewScreen", AndroidOAuth2WebViewScreen::getHttp401Message);
            uiController.onScreenShown();
        }
        // If there has been an HTTP 403 ERROR on last session
        if (controller.getConfiguration().isUserDisabledError()) {
            Logger.traceWith("AndroidOAuth2WebViewScreen", AndroidOAuth2WebViewScreen::getHttp403Message);
            uiController.onScreenStopped();
        }
        if (controller.getConfiguration().isUserDeletedError()) {
            Logger.traceWith("AndroidOAuth2WebViewScreen", AndroidOAuth2WebViewScreen::getUserDeletedMessage);
            uiController.onScreenPaused();
        }

        // Runs on every onCreate, including recreation after a configuration change.
        AuthenticationReporter.create(AnalyticsManager.monitor).reportAuthenticationStarted();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Set before the pending check so that the showProgressDialog call below takes the showing
        // branch instead of deferring again.
        resumed = true;
        // Shows a progress dialog requested before onResumeFragments() ran, such as the one from onCreate, then
        // clears the flag so it is shown once.
        if(progressPending) {
            showProgressDialog();
            progressPending = false;
        }
    }
    private void clearWebCache() {
        if(webView != null) {
            // Passing true removes disk cache files as well as the in-memory cache.
            webView.clearCache(true);
        }
    }
    private void clearWebHistory() {
        if(webView != null) {
            webView.clearHistory();
        }
    }
    private void configureWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes every page load come from the network rather than from cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //Improve login on Tablets - use mobile useragent
        if (getResources().getBoolean(R.bool.isTablet)) {
            // The mobile string is derived from the WebView's current user agent rather than
            // replaced outright.
            String mobileUserAgent = UiUtils.toMobileUserAgent(webView.getSettings().getUserAgentString());
            webView.getSettings().setUserAgentString(mobileUserAgent);
        }

        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
    }

    private void destroyWebView() {
        if (webView != null) {
            webView.destroy();
            // Cleared so the null checks in clearWebCache, clearWebHistory and startOAuth2WebView
            // skip the destroyed view.
            webView = null;
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the activity's own teardown in super.onDestroy.
        destroyWebView();
        super.onDestroy();
    }

    /**
     * Cancel action of the sign-up dialog built in tryAgainDialogWithUrl.
     */
    private static void onSignupDismissed() {
        AnalyticsManager.monitor.trackEvent(Event.ELIGIBLE_SIGNUP_MESSAGE_DISMISS);
    }

    private static String getHttp401Message() {
        return  "Last session encounter an HTTP 401 ERROR, invalid credentials. Forced logout and warning message shown to user.";
    }

    private static String getHttp403Message() {
        return  "Last session encounter an HTTP 403 ERROR, user disabled. Forced logout and dialog shown to user.";
    }

    private static String getUserDeletedMessage() {
        return  "Last session encounter a user deleted ERROR. Forced logout and dialog shown to user.";
    }

    /**
     * No null check: call only between onCreate and onDestroy.
     */
    public void setWebViewVisibility(boolean visible) {
        if(visible) {
            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Cache first, then history; onPageStarted calls this when leaving the reset URL page.
     */
    public void clearWebViewContent() {
        clearWebCache();
        clearWebHistory();
    }
    /**
     * Uses the fields set in startOAuth2WebView; called before them, it would install null
     * clients.
     */
    private void bindWebViewClients() {
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
    }
    private void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void onLoginSuccessful() {

        // The next screen's intent comes from the startup flow, keyed by this screen's id;
        // finish() then removes the sign-in screen from the back stack.
        Intent intent = ServiceProvider.createStartupFlow(false, this.getApplicationContext()).createScreenIntent(this.getScreenId(), this);
        ServiceProvider.createActivityTracker().start(this, intent);

        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public void showProgressDialog() {
        // Example: the call from onCreate finds resumed false and sets progressPending;
        // onResumeFragments then calls again with resumed true, shows the dialog and stores its
        // id.
        if(resumed) {
            // -1 means no dialog is open, so a second call while one is showing does nothing and
            // at most one progress dialog exists.
            if (progressDialogId == -1) {

                String message = stringResources.getString("message_please_wait");

                progressDialogId = activityController.showInfoDialog(
                        this,
                        message
                );
            }
        } else {
            progressPending = true;
        }
    }

    @Override
    public void hideProgressDialog() {
        // The id goes back to -1 after dismissing, so further calls do nothing until a new dialog
        // is shown.
        if (progressDialogId != -1) {
            activityController.dismissDialog(progressDialogId);

            progressDialogId = -1;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog d = null;
        // Dialogs known to the display manager take priority; a null result falls through to the
        // superclass.
        if (activityController != null) {
            // First search for common dialogs
            d = activityController.getDialog(id);
        }

        if (d != null) {
            return d;
        }

        // Not found, let the superclass handle it
        return super.onCreateDialog(id);
    }

    private class OAuth2WebViewClient extends WebViewClient {
        private final String tag = "OAuth2WebViewClient";
        /**
         * Logs the failure; only when isCollageEnabled returns true does it show the retry dialog
         * and replace the failed page with an empty document.
         */
        private void reportLoadError(WebView view, int errorCode, String description) {
            Logger.info(tag, () -> buildErrorMessage(errorCode, description));
            NetworkStatus2 networkStatus2 = new NetworkStatus2();
            if (networkStatus2.isCollageEnabled()) {
                tryAgainDialog(stringResources.getString("refresh_failed_toast_network"));
                // A null encoding argument leaves the WebView's default encoding for this data.
                view.loadData("<html></html>", "text/html", null);
            }
        }
        private static String buildErrorMessage(int errorCode, String description) {
            return "An error occurred while loading page: code=" + errorCode + " description=\""+
                    description + "\". In order to properly debug the issue, please consider to log the request url.";
        }

        private static String getUrlOverrideErrorMessage() {
            return "Failed to override url loading";
        }

        /**
         * Both onReceivedError overloads report through reportLoadError, so errors are handled the
         * same whichever one the WebView calls. As with the older overload, only the main page's
         * errors are reported; a failed image or script leaves the page as it is.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            reportLoadError(view, errorCode, description);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                reportLoadError(view, error.getErrorCode(), error.getDescription().toString());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true means the controller took the URL and the WebView does not load it;
            // false lets it load. Any Throwable is logged and falls back to the default decision.
            try {
                String url = request.getUrl().toString();
                return uiController.handleRedirectUrl(url);
            } catch (Throwable e) {
                Logger.errorWithCause(tag, () -> getUrlOverrideErrorMessage(), e);
                return super.shouldOverrideUrlLoading(view, request);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Tests the previous page, not the new one. Example: currentUrl equals the reset URL
            // and X starts loading, so cache and history are cleared and currentUrl becomes X.
            if(currentUrl != null &&
                    currentUrl.equals(controller.getCustomization().getResetUrl())) {
                clearWebViewContent();
            }
            currentUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // When handleRedirectQuery finds nothing in the title, the final URL goes to
            // handleRedirectUrl a second time. Its result is ignored here. The progress dialog is
            // hidden after every finished page.
            if(!uiController.handleRedirectQuery(webView.getTitle())) {
                uiController.handleRedirectUrl(webView.getUrl());
            }

            // Uses the url argument, whereas the redirect check above reads webView.getUrl().
            uiController.handleLogoutUrl(url);
            hideProgressDialog();
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Form data is always re-posted without asking the user.
            resend.sendToTarget();
        }

    }

    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {

            super.onProgressChanged(webView, newProgress);
            progressBar.setProgress(newProgress);

            // Only exactly 100 hides the bar; any lower value shows it again, so it reappears when
            // the next load starts.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void startOAuth2WebView(String authUrl) {
        // Clean any credential stored in cookies
        CookieSyncManager.createInstance(getApplicationContext());
        // Cookies are removed before the clients are bound and the URL loaded, so sign-in starts
        // with no earlier session cookies.
        CookieManager.getInstance().removeAllCookie();
        // Fresh client instances on every call replace any previous ones.
        webViewClient = new OAuth2WebViewClient();
        chromeClient = new ProgressChromeClient();

        if (webView != null) {
            // If called on the UI thread, binding runs at once and the load is queued after it; if
            // called from another thread, both are queued to the main thread in this order. Either
            // way the clients are bound before the load starts. With a null WebView nothing is
            // loaded.
            runOnUiThread(()->{
                bindWebViewClients();
            });

            webView.post(() -> {
                loadUrl(authUrl);
            });
        }
    }

    @Override
    public void tryAgainDialog(String errorMessage) {
        // The single OK button resets authentication and returns to onboarding through
        // retryAuthentication.
        PlatformLocator.getDialogs().showOneButtonDialog(AndroidOAuth2WebViewScreen.this, null, errorMessage, stringResources.getString("dialog_ok"), () -> {
            retryAuthentication();
        });
    }

    @Override
    public void tryAgainDialogWithUrl(String errorMessage, @NonNull String url) {
        // The show event is tracked here, the click in handleSignupUrl and the dismissal in
        // onSignupDismissed.
        AnalyticsManager.monitor.trackEvent(Event.ELIGIBLE_SIGNUP_MESSAGE_SHOW);

        DialogHelper.DialogSpec dialogSpec = new DialogHelper.DialogSpec();
        dialogSpec.title = null;
        dialogSpec.message = errorMessage;
        dialogSpec.positiveText = stringResources.getString("oauth_error_message_user_disabled_button");

        // Runs only from the positive button; cancelling runs onSignupDismissed instead.
        dialogSpec.positiveAction = () -> handleSignupUrl(url);
        dialogSpec.cancelAction = AndroidOAuth2WebViewScreen::onSignupDismissed;

        PlatformLocator.getDialogs().showDialog(AndroidOAuth2WebViewScreen.this, dialogSpec);
    }

    private void retryAuthentication() {
        // The authenticated flag is cleared before returning to onboarding.
        controller.getConfiguration().setAuthenticated(false);
        uiController.returnToOnboarding();
    }

    private void handleSignupUrl(String url) {
        controller.getConfiguration().setAuthenticated(false);
        uiController.returnToOnboarding();

        AnalyticsManager.monitor.trackEvent(Event.ELIGIBLE_SIGNUP_MESSAGE_CLICK);
        // Hands the sign-up URL to the connection provider's showToast.
        controller.getConnectionProvider().showToast(url);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Cleared first so progress requests after state is saved are deferred until
        // onResumeFragments.
        resumed = false;
        super.onSaveInstanceState(outState);
        // The WebView's back-forward list is saved with the activity state; there is no null
        // check.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored after super so the WebView's history comes back along with the activity state.
        webView.restoreState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar Up arrow enabled in onCreate returns to onboarding instead of navigating
        // back inside the WebView.
        if (itemId == android.R.id.home) {
            uiController.returnToOnboarding();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // onPause undoes both registrations made in onResume.
        activityController.removeStartedActivity(this);
        activityController.removeVisibleActivity(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registers the activity with the display manager as both started and visible while in the
        // foreground.
        activityController.addActivity(this);
        activityController.addVisibleActivity(this);
    }

    @Override
    public void onBackPressed() {
        // With WebView history, the terms page goes back to onboarding and any other page steps
        // back one page; with no history, back always returns to onboarding.
        if(webView.canGoBack()){
            if(uiController.isTermsUrl(webView.getUrl())) {
                Logger.traceWith("AndroidOAuth2WebViewScreen", AndroidOAuth2WebViewScreen::getTermsBackPressedMessage);
                uiController.returnToOnboarding();
            } else {
                Logger.traceWith("AndroidOAuth2WebViewScreen", AndroidOAuth2WebViewScreen::getRandomBackPressedMessage);
                webView.goBack();
            }
        } else {
            uiController.returnToOnboarding();
        }
    }

    private static String getTermsBackPressedMessage() {
        return "T&C webview onBackPressed";
    }

    private static String getRandomBackPressedMessage() {
        return "random webview onBackPressed";
    }
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Runs after onCreate has set the layout, so the toolbar exists when its font is applied.
        FontUtils.applyToToolbar(toolbar, this);
    }

}
