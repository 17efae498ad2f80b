/*
 * Tracks wired headset plug state from broadcast intents and pauses playback when audio is about
 * to become noisy. The "state" extra changes the stored flag only on a real transition, and
 * isHeadsetConnected reads that flag. The noisy action pauses the item player of the plugin that
 * the app's source manager returns for 512.
 */
package com.gallavio.android.source.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.util.AppLogger;

public class AudioBecomingNoisyReceiver extends BroadcastReceiver {

    /**
     * Starts false, so the first intent with state 1 counts as a connect. A repeat of the current
     * state leaves the flag as it is and logs nothing.
     */
    private boolean headsetConnected = false;

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLogger.debugWith("MediaAudioBecomeNoisyIntentReceiver", () -> actionMessage(action));

        if (intent.hasExtra("state")) {
            // Only state 0 while connected, or state 1 while disconnected, flips the flag. Any
            // other value is ignored.
            if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
                headsetConnected = false;
                AppLogger.debugWith("MediaAudioBecomeNoisyIntentReceiver",
                        () -> headsetDisconnectedMessage());
            } else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {
                headsetConnected = true;
                AppLogger.debugWith("MediaAudioBecomeNoisyIntentReceiver", () -> headsetConnectedMessage());
            }
        }

        // This check does not depend on the state extra, so one intent can both update the flag
        // and pause playback.
        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            AppInitializer.fromContext(context).getSourceManager().getPlugin(512).getItemPlayer().pause();
        }
    }

    private static String headsetDisconnectedMessage() {
        return "Received action intent headset disconnected";
    }

    private static String headsetConnectedMessage() {
        return "Received action intent headset connected";
    }

    private static String actionMessage(String action) {
        return "Received action intent: " + action;
    }

}
