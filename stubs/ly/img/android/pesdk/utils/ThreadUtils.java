// Stands in for the IMG.LY PhotoEditor SDK's ThreadUtils (ly.img.android.pesdk.utils), which is not served.
package ly.img.android.pesdk.utils;

import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {}

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
