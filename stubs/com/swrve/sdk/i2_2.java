// Stand-in for the Swrve SDK's push handler (not on Maven Central), under its callers' name
// (GCMMessageListenerService). A push is Swrve's when it carries Swrve's tracking key.
package com.swrve.sdk;

import android.content.Context;

import java.util.Map;

public final class i2_2 {

    private i2_2() {
    }

    /** Returns true when the message was Swrve's and has been handled. */
    public static boolean a(Context context, Map<String, String> data) {
        return o2_2.isStarted() && data != null && data.containsKey("_p");
    }
}
