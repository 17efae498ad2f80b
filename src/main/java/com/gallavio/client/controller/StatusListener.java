/*
 * Callback contract for loading status changes, plus login, permission, commit and auto-import
 * events.
 */
package com.gallavio.client.controller;

public interface StatusListener {

    void onLoading();
    void onLoaded();

    void onFailed();

    void onClosed();

    void rescheduleAutoImport();

    void onPermissionGranted();

    void commit();

    void onLoginCompleted();
}
