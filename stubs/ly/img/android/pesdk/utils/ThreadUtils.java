// Stands in for the IMG.LY PhotoEditor SDK's ThreadUtils (ly.img.android.pesdk.utils), which is not served.
package ly.img.android.pesdk.utils;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtils() {}

    /** A task that belongs on the main thread. */
    public abstract static class MainThreadTask implements Runnable {
    }

    /** Runs the task now when on the main thread, else posts it there. */
    public static void runOnMainThread(Runnable task) {
        if (isMainThread()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
