/*
 * Thread pool that, when debug logging is on for the media library tag, logs each task's run time,
 * the queue length after it and the termination of the pool. The start time is kept in a
 * per-thread value. beforeExecute sets it and afterExecute reads it, and both run on the worker
 * thread that executes the task.
 */
package app.media4;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LoggingExecutor extends ThreadPoolExecutor {

    private String poolName;
    private final ThreadLocal<Long> threadStartTime = new ThreadLocal<Long>() {
        @Override
        protected Long initialValue() {
            return 0L;
        }
    };

    /**
     * Read once when the pool is built; a later change of the log level does not turn timing on or
     * off.
     */
    boolean loggingEnabled = RtLog2.getLevel("RP-MediaLibrary") <= 3;


    public LoggingExecutor(String poolName, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.poolName = poolName;
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);

        if ( loggingEnabled ) {
            long endTime = System.currentTimeMillis();

            RtLog2.debug("RP-MediaLibrary", "MediaLibraryExecutor : " + poolName + " - Completed in : " + (endTime - threadStartTime.get()) + "ms");

            RtLog2.debug("RP-MediaLibrary", "The size of the pending queue is : " + this.getQueue().size());

        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);

        if ( loggingEnabled ) {

            threadStartTime.set(System.currentTimeMillis());

            // Re-reads the current level before logging; tasks that are neither PendingTask nor
            // BaseTask get no start message.
            if (RtLog2.getLevel("RP-MediaLibrary") >= 3) {
                if ( r instanceof PendingTask ) {
                    RtLog2.debug("RP-MediaLibrary", "MediaLibraryExecutor: " + poolName + " - About to execute reconciliation.");
                } else if ( r instanceof BaseTask ) {
                    BaseTask baseTask = (BaseTask)r;

                    RtLog2.debug("RP-MediaLibrary", "MediaLibraryExecutor: " + poolName + " - About to execute : " + baseTask.getDescription());
                }
            }
        }
    }

    @Override
    protected void terminated() {
        super.terminated();

        if ( loggingEnabled ) {
            RtLog2.debug("RP-MediaLibrary", "MediaLibraryExecutor was terminated.");
        }
    }
}
