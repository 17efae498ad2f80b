package com.gallavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Initializes the application on a background thread when a broadcast is received.
 */
public class StartupIntentReceiver extends BroadcastReceiver {

    private static void runStartup(Context context) {
        AppInitializer.fromContext(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialization runs on a new thread, so onReceive returns at once and stays off the main
        // thread.
        new Thread(() -> runStartup(context)).start();
    }
}
