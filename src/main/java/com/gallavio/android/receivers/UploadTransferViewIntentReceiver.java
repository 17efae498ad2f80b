/*
 * Passes a serialized transfer view intent from the "EXTRA_VIEW_INTENT" extra to the upload
 * notification manager. The manager is obtained with the controller's configuration and connection
 * provider, and the intent is then published through it.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.TransferViewIntent;

import java.io.Serializable;

import app.transfer.notification.UploadNotificationManager;

public class UploadTransferViewIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.hasExtra("EXTRA_VIEW_INTENT")) {
            Serializable s = intent.getSerializableExtra("EXTRA_VIEW_INTENT");
            // Extras that are absent or hold another serializable type are ignored, so no publish
            // happens.
            if (s instanceof TransferViewIntent) {
                TransferViewIntent vIntent = (TransferViewIntent) s;
                // The result is unused; this call is made before the controller singleton is
                // accessed.
                AppInitializer.getInstance();
                UploadNotificationManager.getInstance(context,
                        Controller.getInstance().getConfiguration(),
                        Controller.getInstance().getConnectionProvider())
                        .publishIntent(vIntent);
            }
        }
    }
}
