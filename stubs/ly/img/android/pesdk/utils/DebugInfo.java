// Stands in for the IMG.LY PhotoEditor SDK's DebugInfo (ly.img.android.pesdk.utils), which is not served.
package ly.img.android.pesdk.utils;

import android.util.Log;

public final class DebugInfo {
    private DebugInfo() {}

    public static String getStackTrace() {
        return Log.getStackTraceString(new Throwable());
    }

    public static String permanentInfo() {
        return "marked permanent at: " + getStackTrace();
    }

    public static String recycledInfo() {
        return "recycled again at: " + getStackTrace();
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
