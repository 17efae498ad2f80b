// Stand-in for the Swrve SDK's entry point (engagement/push SDK, not on Maven Central), under the
// name its callers use (CustomApplication, GCMMessageListenerService). It keeps the SDK's state in
// memory and sends nothing anywhere.
package com.swrve.sdk;

import android.app.Application;

import swrve.SwrveSettings;

public final class o2_2 {

    static volatile Application application;
    static volatile int appId;
    static volatile String apiKey;
    static volatile SwrveSettings settings;
    static volatile String pushToken;

    private o2_2() {
    }

    /** Starts the SDK for the given app. */
    public static void g(Application app, int id, String key, SwrveSettings config) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Swrve api key is empty");
        }
        application = app;
        appId = id;
        apiKey = key;
        settings = config;
    }

    /** Hands the device's push token to the SDK. */
    public static void i(String token) {
        pushToken = token;
    }

    static boolean isStarted() {
        return application != null;
    }
}
