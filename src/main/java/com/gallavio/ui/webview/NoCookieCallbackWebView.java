/*
 * A web screen that removes every cookie when created and closes itself once the browser reaches a
 * callback URL given in the PARAM_CALLBACK extra. createWebViewClient runs during the base class's
 * onCreate, builds the client and hands it that URL. The client then checks both navigations and
 * finished pages, and on a match calls finishWithResult with the page title and the matching URL.
 * Load errors open the base class's retry dialog and blank the page.
 */
package com.gallavio.ui.webview;

import android.os.Bundle;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.analytics.constants.Event;
import com.gallavio.util.StringUtil;
import com.gallavio.util.Logger;

import analytics.AnalyticsManager;

public class NoCookieCallbackWebView extends WebViewScreen {

    @Override
    protected WebViewClient createWebViewClient() {
        final CallbackWebViewClient webViewClient = new CallbackWebViewClient();
        final Bundle extra = getIntent().getExtras();
        // Without the extra, callbackUrl stays null and the client never closes the screen on its
        // own.
        if (extra != null && extra.containsKey("PARAM_CALLBACK")) {
            webViewClient.setCallbackUrl(extra.getString("PARAM_CALLBACK"));
        }
        return webViewClient;
    }

    @Override
    protected void trackScreenView() {
        AnalyticsManager.monitor.track(Event.NO_COOKIE_CALLBACK_WEB_VIEW_SCREEN);
    }

    private class CallbackWebViewClient extends WebViewClient {

        private final String logTag = "CustomWebViewClient";
        private String callbackUrl;

        public void setCallbackUrl(String callbackUrl) {
            this.callbackUrl = callbackUrl;
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Form resubmission is always accepted by sending the resend message; dontResend is
            // never sent, so a repost goes through without any prompt.
            resend.sendToTarget();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.traceWith(logTag, () -> pageFinishedMessage(url));

            // Matching is by substring. With a callback of "/auth/done", a finished URL ending in
            // "/auth/done?code=7" closes the screen and returns that full URL.
            if (StringUtil.isNotBlank(callbackUrl) && url.contains(callbackUrl)) {
                finishWithResult(view.getTitle(), url);
            }
        }

        private static String pageFinishedMessage(String url) {
            return "onPageFinished: " + url;
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, String description,
                                    String failingUrl) {
            Logger.traceWith(logTag, () -> receivedErrorMessage(errorCode, description));
            // The retry dialog reloads failingUrl, the URL that failed, which may differ from the
            // URL first requested.
            showLoadError(failingUrl, errorCode);
            // The failing page is replaced with empty HTML that has no base or history URL,
            // while the error dialog is shown.
            view.loadDataWithBaseURL(null, "<html></html>", "text/html", null, null);
        }

        private static String receivedErrorMessage(int errorCode, String description) {
            return "onReceivedError: " + errorCode + " " + description;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true stops the WebView from loading a matching URL, so the callback page
            // itself is never fetched. Any other URL, or any URL when no callback is set, returns
            // false and loads normally.
            if (StringUtil.isNotBlank(callbackUrl)) {
                try {
                    final String requestUrl = request.getUrl().toString();
                    if (requestUrl.contains(callbackUrl)) {
                        finishWithResult(view.getTitle(), requestUrl);
                        return true;
                    }
                } catch (Throwable t) {
                    Logger.errorWithCause(logTag, CallbackWebViewClient::overrideFailedMessage, t);
                    // If reading the request URL throws, the error is logged and the default
                    // WebViewClient decision is used.
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }
            return false;
        }

        private static String overrideFailedMessage() {
            return "Failed to override url loading";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs after super.onCreate, which has only posted the first load to the WebView, so
        // cookies are removed before that load runs on the main thread.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }
}
