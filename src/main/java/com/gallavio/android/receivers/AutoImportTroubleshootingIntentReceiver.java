/*
 * Handles a broadcast by fetching the app initializer instance and then passing any non-null
 * intent to the troubleshooting notifier's dismiss handling; null intents are ignored.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;

import app.troubleshooting.TroubleshootingNotifier;

public class AutoImportTroubleshootingIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            AppInitializer.getInstance();
            TroubleshootingNotifier.getInstance().handleDismissIntent(intent);
        }
    }
}
