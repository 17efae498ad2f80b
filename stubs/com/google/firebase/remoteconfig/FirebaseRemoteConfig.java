// Stand-in for Firebase Remote Config (served by Maven Central but not wired in yet). There is no remote side: a fetch
// brings nothing new, so every key reads its in-app default (set through setDefaultsAsync), or
// the static default (false, 0, "") when it has none. Members keep the names its callers use.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import settings.RemoteConfigSettings;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, Object> defaults = new ConcurrentHashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key) {
        Object value = defaults.get(key);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public long getLong(String key) {
        Object value = defaults.get(key);
        return value instanceof Number ? ((Number) value).longValue() : value != null ? Long.parseLong(value.toString()) : 0L;
    }

    public double getDouble(String key) {
        Object value = defaults.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : value != null ? Double.parseDouble(value.toString()) : 0.0;
    }

    public String getString(String key) {
        Object value = defaults.get(key);
        return value != null ? value.toString() : "";
    }

    /** Fetches with the given cache expiration in seconds; nothing new comes back. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forResult(null);
    }

    /** Fetches with the default cache expiration. */
    public Task<Void> i() {
        return fetch(43200L);
    }

    /** Activates the last fetched values; true when anything changed (never here). */
    public Task<Boolean> h() {
        return Tasks.forResult(false);
    }

    /** Fetches and activates. */
    public Task<Boolean> k() {
        return h();
    }

    /** Applies the settings. */
    public Task<Void> B(RemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaultValues) {
        defaults.putAll(defaultValues);
        return Tasks.forResult(null);
    }
}
