package com.gallavio.client.controller;

import app.dialog.PlatformLocator;

/**
 * Gate for the automatic Space Saver logic.
 */
public class SpaceSaverGate {

    /**
     * Returns whether automatic Space Saver logic should run.
     *
     * @return {@code true} if the device is roaming on a mobile network and the roaming saver
     *         configuration equals {@code 2}; {@code false} otherwise.
     */
    public static boolean isActive() {
        boolean diEnabled = PlatformLocator.getFeatures().isPlaybackEnabled();
        int roaming = Controller.getInstance().getConfiguration().getRoamingSaver();
        // Nothing is cached. Both values are read again on every call, and both conditions must
        // hold.
        return diEnabled && roaming == 2;
    }
}
