// Stands in for the IMG.LY PhotoEditor SDK's ThreadUtils (ly.img.android.pesdk.utils), which is not served.
package ly.img.android.pesdk.utils;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtils() {}

    /** A task that belongs on the main thread. */
    public abstract static class MainThreadTask implements Runnable {
        /** Queues the task on the main thread. */
        public void post() {
            runOnMainThreadAsync(this);
        }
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

    /** A runnable that belongs on the main thread. */
    public abstract static class MainThreadRunnable implements Runnable {
    }

    /** Posts the task to the main thread, even when called there. */
    public static void runOnMainThreadAsync(Runnable task) {
        MAIN.post(task);
    }

    /** The editor's background worker: one thread that runs its tasks in order. */
    public static final class Worker {
        private final java.util.concurrent.ExecutorService executor =
                java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "ImglyWorker");
                    thread.setDaemon(true);
                    return thread;
                });

        public void addTask(Runnable task) {
            executor.execute(task);
        }
    }

    private static final Worker WORKER = new Worker();

    public static Worker getWorker() {
        return WORKER;
    }

    public static Worker getWorkerThread() {
        return WORKER;
    }

    public static void runOnWorkerThread(Runnable task) {
        WORKER.addTask(task);
    }

    /**
     * A named job of its own thread. requestRun coalesces requests: a job asked for again while it
     * waits runs once; asked for while it runs, it runs once more after.
     */
    public abstract static class NamedThread implements Runnable {
        private final String name;
        private final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();

        public NamedThread(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** Runs the job on a new thread of its name. */
        public void execute() {
            Thread thread = new Thread(this, name);
            thread.setDaemon(true);
            thread.start();
        }

        public void runAsync() {
            execute();
        }

        public void requestRun() {
            if (requests.getAndIncrement() == 0) {
                Thread thread = new Thread(() -> {
                    do {
                        requests.set(1);
                        run();
                    } while (requests.decrementAndGet() > 0);
                }, name);
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /** A named job that loads fonts or files for a callback. */
    public abstract static class NamedFontThread extends NamedThread {
        public NamedFontThread(String name) {
            super(name);
        }
    }

    /** A named job for the worker thread. */
    public abstract static class WorkerTask extends NamedThread {
        public WorkerTask(String name) {
            super(name);
        }

        /** Queues the job on the worker thread. */
        public void post() {
            WORKER.addTask(this);
        }
    }

    private static final java.util.concurrent.atomic.AtomicInteger pendingMainThreadTasks = new java.util.concurrent.atomic.AtomicInteger();

    /** Announces a task the main thread must finish (an export) before the editor may close. */
    public static void prepareMainThread() {
        pendingMainThreadTasks.incrementAndGet();
    }

    public static void finishMainThreadTask() {
        pendingMainThreadTasks.decrementAndGet();
    }

    public static boolean hasPendingMainThreadTasks() {
        return pendingMainThreadTasks.get() > 0;
    }

    private static final java.util.concurrent.Semaphore GL_RENDER = new java.util.concurrent.Semaphore(1);
    private static volatile boolean exportRendering = false;

    /** Takes the one GL renderer for this activity. */
    public static void acquireGlRender() {
        GL_RENDER.acquireUninterruptibly();
    }

    /** Gives the GL renderer back, if it is held. */
    public static void saveReleaseGlRender() {
        if (GL_RENDER.availablePermits() == 0) GL_RENDER.release();
    }

    public static void startExportRendering() {
        exportRendering = true;
    }

    public static void stopExportRendering() {
        exportRendering = false;
    }

    public static boolean isExportRendering() {
        return exportRendering;
    }
}
