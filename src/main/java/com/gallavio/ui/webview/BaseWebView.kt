/*
 * A web view screen that uses a plain WebViewClient and is opened through an IntentBuilder, which
 * stores the page title and URL as string extras.
 */
package com.gallavio.ui.webview

import android.webkit.WebViewClient

/**
 * This activity can be used to display html webview.
 */
class BaseWebView : WebViewScreen() {

    override fun createWebViewClient(): WebViewClient {
        return WebViewClient()
    }

    companion object {
        /**
         * The getter builds a new IntentBuilder on every access, so chained settings never carry
         * over between calls.
         */
        @JvmStatic
        val intentBuilder: IntentBuilder get() = IntentBuilder()
    }


    class IntentBuilder : app.navigation.IntentBuilder(BaseWebView::class.java) {

        fun withTitle(title: String): IntentBuilder {
            extras.putString("PARAM_TITLE", title)
            return this
        }

        fun withUrl(url: String): IntentBuilder {
            extras.putString("PARAM_URL", url)
            return this
        }
    }
}
