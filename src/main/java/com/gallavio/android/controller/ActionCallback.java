/*
 * Callback used by SapiAsyncTask to report the end of its background work.
 */
package com.gallavio.android.controller;

public interface ActionCallback {
    void onSuccess(String errorMessage);
    void onFailure();
}
