// Stand-in for the Swrve SDK's user and event API (not on Maven Central), under the name its
// callers use (AppInitializer, SwrveAnalytics). Events and user properties are kept in memory.
package com.swrve.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class p2_2 {

    static final List<String> events = new ArrayList<>();
    static final Map<String, String> userProperties = new HashMap<>();
    static volatile String userId;

    private p2_2() {
    }

    /** Identifies the user; the listener hears the outcome. */
    public static void e(String externalUserId, a1_2 listener) {
        if (!o2_2.isStarted()) {
            listener.onError(0, "Swrve is not started");
            return;
        }
        userId = externalUserId;
        listener.a(String.valueOf(o2_2.appId), externalUserId);
    }

    /** Records an event with its payload. */
    public static synchronized void b(String name, Map<String, String> payload) {
        if (o2_2.isStarted()) {
            events.add(name + payload);
        }
    }

    /** Records user properties. */
    public static synchronized void f(Map<String, String> properties) {
        if (o2_2.isStarted()) {
            userProperties.putAll(properties);
        }
    }
}
