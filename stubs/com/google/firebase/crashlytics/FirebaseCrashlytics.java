// Stand-in for Firebase Crashlytics (crash reporting; Firebase is served by Maven Central but not wired in yet). Reports
// stay in this process: they are written to the log with the custom keys and user id set so far.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private volatile String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal for user " + userId + " " + keys, throwable);
    }

    public void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    /** Sets the user id that later reports carry. */
    public void setUserId(String id) {
        userId = id;
    }
}
