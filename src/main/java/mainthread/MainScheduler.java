package mainthread;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;

import java.util.concurrent.Callable;

/**
 * Provides the scheduler that runs work through the main thread's {@link Handler}.
 */
public final class MainScheduler {
    /**
     * Returns a scheduler which causes all subscribers to be executed through the main thread.
     *
     * @return a Scheduler which executes on the main thread
     */
    public static Scheduler getMainScheduler() {
        // Returns what the plugin hook gives for the stored scheduler, so every call goes through
        // the hook rather than reading the field directly.
        return RxAndroidPlugins.onMainThreadScheduler(scheduler);
    }

    /**
     * The Callable defers touching MainSchedulerHolder, so the main-looper Handler is built only
     * if call() actually runs.
     */
    private static final Scheduler scheduler =
            RxAndroidPlugins.initMainThreadScheduler(new Callable<Scheduler>() {
                @Override public Scheduler call() throws Exception {
                    return MainSchedulerHolder.scheduler;
                }
            });

    /**
     * The JVM initializes this holder once, on first access, so at most one HandlerScheduler
     * exists.
     */
    private static final class MainSchedulerHolder {
        static final Scheduler scheduler =
                new mainthread.HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
