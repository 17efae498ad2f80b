/*
 * Base activity for screens that show one page in a WebView and hand a title and URL back to the
 * caller. onCreate takes the display manager and localized strings from the app controller,
 * inflates the layout and configures the WebView with the subclass's client plus a chrome client
 * that drives the progress bar. It then applies the title and URL extras and records a screen
 * view. The WebView sits in an Optional that is empty before onCreate and after onDestroy, so
 * calls made through it outside that window do nothing. Subclasses supply createWebViewClient and
 * may call finishWithResult and showLoadError from it.
 */
package com.gallavio.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.ui.common.BasicFragmentActivity;
import com.gallavio.util.ErrorCodes;
import com.gallavio.util.Logger;

import app.display.BaseScreen;

import app.localization.MessageResolver;

import analytics.AnalyticsManager;

import org.jetbrains.annotations.NotNull;

import java.util.Optional;

/**
 * A generic WebView-based screen that is able to:
 * <ul>
 * <li>display URLs</li>
 * <li>load/save the state as required by the lifecycle methods</li>
 * <li>show a progress bar</li>
 * <li>show an error message when loading fails</li>
 * </ul>
 * <p>
 * The optional intent extras "PARAM_TITLE" and "PARAM_URL" set the title and the url to load.
 */
abstract public class WebViewScreen extends BasicFragmentActivity
        implements BaseScreen {

    /**
     * Cast from the controller's connection provider; it is used to close the activity and to show
     * the error dialog, so both need onCreate to have run first.
     */
    private AndroidDisplayManager screenController; // set onCreate
    private MessageResolver strings;                // set onCreate

    private Optional<WebView> webViewHolder = Optional.empty(); // set onCreate
    private ProgressBar progressBar; // set onCreate

    /**
     * Called from configureWebView while the base onCreate is still running, so a subclass must
     * not rely on fields it sets after its own call to super.onCreate.
     */
    abstract protected WebViewClient createWebViewClient();

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WEB_VIEW_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    protected Optional<WebView> getWebViewHolder() {
        return webViewHolder;
    }

    protected void trackScreenView() {
        AnalyticsManager.monitor.track(Event.WEB_VIEW_SCREEN);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.traceWith(WebViewScreen.class.getSimpleName(), WebViewScreen::onCreateLabel);
        AppInitializer initializer = AppInitializer.getInstance();
        final Controller controller = initializer.getController();
        screenController = (AndroidDisplayManager) controller.getConnectionProvider();
        strings = controller.getStorage();

        setContentView(R.layout.actwebview);
        progressBar = (ProgressBar) findViewById(R.id.actwebview_progressbar);
        // If the view is not found, the Optional stays empty and every later WebView step is
        // skipped.
        webViewHolder = Optional.ofNullable((WebView) findViewById(R.id.actwebview_webview));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The client is installed before the URL below is loaded, so its page callbacks already
        // apply to the first page.
        webViewHolder.ifPresent(this::configureWebView);

        final Bundle intentExtra = getIntent().getExtras();
        if (intentExtra != null) {
            if (intentExtra.containsKey("PARAM_TITLE")) {
                String title = intentExtra.getString("PARAM_TITLE");
                getSupportActionBar().setTitle(title);
            }

            if (intentExtra.containsKey("PARAM_URL")) {
                String url = intentExtra.getString("PARAM_URL");
                // Without PARAM_URL nothing is loaded.
                loadUrl(url);
            }
        }
        trackScreenView();
    }

    private static String onCreateLabel() {
        return "onCreate";
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.traceWith(WebViewScreen.class.getSimpleName(), WebViewScreen::onRestoreLabel);
        // Restores the WebView's state, including its back/forward list, from the bundle written
        // by onSaveInstanceState.
        webViewHolder.ifPresent(wv -> restoreWebState(savedInstanceState, wv));
    }

    private static String onRestoreLabel() {
        return "onRestoreInstanceState";
    }

    private static void restoreWebState(final Bundle savedInstanceState, WebView wv) {
        wv.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NotNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.traceWith(WebViewScreen.class.getSimpleName(), WebViewScreen::onSaveLabel);
        webViewHolder.ifPresent(wv -> saveWebState(outState, wv));
    }

    private static String onSaveLabel() {
        return "onSaveInstanceState";
    }

    private static void saveWebState(@NotNull Bundle outState, WebView wv) {
        wv.saveState(outState);
    }

    @Override
    public void onDestroy() {
        // The WebView is cleared and destroyed before super.onDestroy, and the holder is emptied
        // so later calls through it do nothing.
        webViewHolder.ifPresent(this::clearWebView);
        webViewHolder = Optional.empty();
        super.onDestroy();
    }

    private void clearWebView(WebView wv) {
        if (wv != null) {
            wv.clearHistory();
            // true also removes cached files on disk, not only in memory.
            wv.clearCache(true);
            wv.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button closes through finishWithResult with no title or URL, which still
            // reports RESULT_OK to the caller.
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history; only on its first page does it leave the
        // activity the default way.
        if (webViewHolder.isPresent() && webViewHolder.get().canGoBack()) {
            webViewHolder.get().goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void close() {
        finishWithResult(null, null);
    }

    /*
     * Load the selected url, reloading it when it is the one already shown.
     */
    private void loadUrl(final String url) {
        Logger.traceWith(WebViewScreen.class.getSimpleName(), () -> describeLoadUrl(url));
        webViewHolder.ifPresent(wv -> postLoad(url, wv));
    }

    private static String describeLoadUrl(String url) {
        return "loadUrl: " + url;
    }

    private static void postLoad(final String url, WebView wv) {
        // The load is posted to the WebView's queue, so it runs on the main thread after the
        // current callback, such as onCreate, has returned.
        wv.post(() -> loadOrReload(wv, url));
    }

    private static void loadOrReload(WebView wv, String url) {
        // If the requested URL equals the one shown, the page is reloaded. A different URL, or a
        // null current URL before any page has loaded, goes to loadUrl.
        if (wv.getUrl() != null && wv.getUrl().equals(url)) {
            wv.reload();
        } else {
            wv.loadUrl(url);
        }
    }

    protected void configureWebView(WebView wv) {
        // JavaScript and DOM storage are turned on for every page this screen shows.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        final WebViewClient webViewClient = createWebViewClient();
        final ProgressWebChromeClient chromeClient = new ProgressWebChromeClient();
        wv.setWebViewClient(webViewClient);
        wv.setWebChromeClient(chromeClient);
    }

    protected void finishWithResult(String title, String url) {
        final Intent intent = new Intent();
        if (title != null) {
            intent.putExtra("RESULT_TITLE", title);
        }
        if (url != null) {
            intent.putExtra("RESULT_URL", url);
        }
        // RESULT_OK is set on every call. RESULT_TITLE and RESULT_URL are added only when
        // non-null, so callers must treat both extras as optional.
        setResult(Activity.RESULT_OK, intent);

        // The display manager is told about the close before the activity finishes.
        screenController.closeActivity(this);
        finish();
    }

    /**
     * Static accessor through which the inner chrome client reads the progress bar.
     */
    static ProgressBar getProgressBar(WebViewScreen webViewScreen) {
        return webViewScreen.progressBar;
    }

    /*
     * WebChromeClient that updates the progress bar and logs console messages
     */
    public class ProgressWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Logger.debugWith("ProgressWebChromeClient", () -> formatConsoleMessage(consoleMessage));
            // Returning true marks the message as handled, so WebView does not log it again
            // itself.
            return true;
        }

        private static String formatConsoleMessage(ConsoleMessage message) {
            // Produces "message @ line: source", e.g. "x is undefined @ 12: page.js".
            return String.format("%s @ %d: %s", message.message(),
                    message.lineNumber(), message.sourceId());
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            getProgressBar(WebViewScreen.this).setProgress(newProgress);
            // Only exactly 100 hides the bar; any lower value shows it again, so a new load after
            // a finished one brings it back.
            if (newProgress == 100) {
                getProgressBar(WebViewScreen.this).setVisibility(View.GONE);
            } else {
                getProgressBar(WebViewScreen.this).setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * Error handling
     */
    protected void showLoadError(final String url, int errorCode) {
        // Recoverable codes get the network message; all other codes get the generic one.
        final String message = ErrorCodes.isRecoverable(errorCode) ?
                strings.getString("webview_error_message_network") :
                strings.getString("webview_error_message_generic");

        final String positiveButtonTitle = strings.getString("webview_error_button_try_again");
        final String negativeButtonTitle = strings.getString("webview_error_button_cancel");
        // Try again goes through loadUrl, so it reloads the page if that URL is still the current
        // one. Cancel calls finish directly and skips finishWithResult, so no result is set and
        // the display manager is not told.
        final Runnable positiveAction = () -> retryLoad(url);
        final Runnable negativeAction = this::finish;
        screenController.showMultiChoiceDialog(WebViewScreen.this, message,
                positiveAction, positiveButtonTitle,
                negativeAction, negativeButtonTitle, 0L);
    }

    private void retryLoad(String url) {
        loadUrl(url);
    }
}
