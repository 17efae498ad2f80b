package com.gallavio.util;

import android.webkit.WebViewClient;

/**
 * Web page load errors (WebViewClient's codes) that trying again may cure, because the network
 * could not be reached; any other code is a fault of the page itself.
 */
public final class ErrorCodes {

    private ErrorCodes() {
    }

    public static boolean isRecoverable(int errorCode) {
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_TIMEOUT:
            case WebViewClient.ERROR_IO:
                return true;
            default:
                return false;
        }
    }
}
