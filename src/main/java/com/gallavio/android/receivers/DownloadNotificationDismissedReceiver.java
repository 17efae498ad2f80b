/*
 * Tracks whether the download notification was dismissed by recording, clearing or querying a
 * dismiss timestamp through static helpers. Each helper wraps the controller's plugin store in a
 * download timestamp store, and the receiver marks the notification dismissed on any non-null
 * intent.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.store.BaseStore;

import com.gallavio.android.AppInitializer;
import com.gallavio.dal.DownloadTimestampRepository;
import com.gallavio.dal.DismissTimestampStore;

public class DownloadNotificationDismissedReceiver extends BroadcastReceiver {

    public static boolean isNotificationDismissed() {
        return getDownloadStore().wasRecentlyDismissed();
    }

    /**
     * Builds a new wrapper on every call over the same plugin store, so this class keeps no state
     * of its own between calls.
     */
    private static DismissTimestampStore getDownloadStore() {
        return DownloadTimestampRepository.create(getDismissStore());
    }

    public static void clearNotification() {
        getDownloadStore().clearDismissed();
    }

    public static void dismissNotification() {
        getDownloadStore().markDismissed();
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
