// Stand-in for the Adjust attribution SDK (not on Maven Central). It counts sessions in memory
// (a session begins on resume) and reports nothing anywhere.
package com.adjust.sdk;

public final class Adjust {

    private static AdjustConfig config;
    private static int sessions;
    private static boolean resumed;

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static synchronized void onResume() {
        if (config != null && !resumed) {
            resumed = true;
            sessions++;
        }
    }

    public static synchronized void onPause() {
        resumed = false;
    }
}
