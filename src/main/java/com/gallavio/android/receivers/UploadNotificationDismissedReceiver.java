/*
 * Records, clears and queries a dismiss timestamp for the upload notification through static
 * helpers. Each helper wraps the controller's plugin store in an upload-specific timestamp store,
 * and the receiver marks the notification dismissed whenever it gets a non-null intent.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.store.BaseStore;

import com.gallavio.android.AppInitializer;
import com.gallavio.dal.DismissTimestampStore;
import com.gallavio.dal.UploadDismissTimestampStore;

public class UploadNotificationDismissedReceiver extends BroadcastReceiver {

    public static boolean isNotificationDismissed() {
        return getUploadStore().wasRecentlyDismissed();
    }

    /**
     * Creates a fresh wrapper per call over the shared plugin store, so any two calls read and
     * write the same underlying data.
     */
    private static DismissTimestampStore getUploadStore() {
        return UploadDismissTimestampStore.create(getDismissStore());
    }

    public static void clearNotification() {
        getUploadStore().clearDismissed();
    }

    public static void dismissNotification() {
        getUploadStore().markDismissed();
    }

    private static BaseStore getDismissStore() {
        return AppInitializer.getInstance().getController().getPlugin();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            dismissNotification();
        }
    }
}
