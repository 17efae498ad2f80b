package com.gallavio.util.rx;

import android.content.SharedPreferences;

/**
 * Settings of the reactive (Rx) configuration layer, backed by the app's preferences.
 */
public final class RxConfiguration {

    private final SharedPreferences preferences;
    private boolean enabled;

    private RxConfiguration(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static RxConfiguration from(SharedPreferences preferences) {
        return new RxConfiguration(preferences);
    }

    public RxConfiguration setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
