package app.media4;

import androidx.annotation.NonNull;

import com.altarel.IMP.transfermanager.transfer.Transfer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Monitors the speed of a transfer and periodically notifies the transfer of its progress.
 */
public class TransferMonitor implements Runnable {
    
    //-- Persistent Members ------------------------------------------------
    /**
     * Whether the object is running, controls main {@link Runnable#run} loop flow.
     */
    private volatile boolean running = false;

    /**
     * Whether monitoring is paused.
     */
    private volatile boolean paused = false;
    
    /**
     * The Transfer whose progress we're monitoring.
     */
    private Transfer transfer;
    
    /**
     * The average of the current transfer's recent, short-term speed values.
     */
    private MovingAverage shortTermSpeed;
    
    /**
     * The average of the current transfer's recent, long-term speed values.
     */
    private MovingAverage longTermSpeed;
    
    /**
     * Byte count of the transfer at the last speed sample.
     */
    private long lastBytes;
    
    /**
     * The number of runtime cycles between speed samples.
     */
    private int refreshInterval = 10;
    
    /**
     * The Future used to manage the {@link Runnable#run} operation, currently only used to stop upon cancel.
     */
    private Future<?> task;

    /**
     * The number of milliseconds the Monitor thread spends sleeping per cycle.
     */
    private int sleepMillis = 100;

    /**
     * The number of milliseconds the Monitor thread spends sleeping per cycle in slow mode.
     */
    private int pausedSleepMillis = 500;
    
    //-- Control Members ---------------------------------------------------
    /**
     * Keeps track of the number of runtime loop iterations before the next speed sample.
     */
    private int refreshCounter;
    
    //-- Static Members ----------------------------------------------------
    /**
     * Static thread pool used by all TransferMonitor objects as they operate.
     */
    private static ExecutorService executor;
    
    //-- Inner Classes -----------------------------------------------------
    
    /**
     * Simple ThreadFactory used by the static Executor to create Monitor threads
     */
    private static class MonitorThreadFactory implements ThreadFactory {

        /**
         * Static counter, so thread names run Monitor-1, Monitor-2 and so on across the whole
         * process.
         */
        private static int threadCount = 1;
        @Override
        public Thread newThread(@NonNull Runnable r) {
            String threadName = "Monitor-" + threadCount++;
            return new Thread(r, threadName);
        }
        
    }
    
    //-- Construction/Destruction ------------------------------------------

    /**
     * Creates a TransferMonitor object for the given \p transfer Transfer.
     * 
     * @param transfer  The Transfer object whose transfer speed we are monitoring.
     */
    public TransferMonitor(Transfer transfer) {
        this.transfer = transfer;
        
        // While slowMode is true, run() skips sampling and sleeps pausedSleepMillis per cycle.
        slowMode = false;
        
        // The short-term average covers 5 samples and the long-term average covers 15.
        shortTermSpeed = new MovingAverage(5);
        
        longTermSpeed  = new MovingAverage(15);
        
        // Called only for its side effect of creating the shared pool if it is missing.
        getExecutor();
    }
    
    /**
     * Gets the static ExecutorService, and constructs it if one does not yet exist.
     * 
     * @return  The static ExecutorService
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(new MonitorThreadFactory());
        }
        return executor;
    }
    
    /**
     * Shuts down and releases the static ExecutorService.
     */
    public static void shutdownExecutor() {
        if (executor != null) {
            // shutdownNow interrupts running monitors. A later start() calls getExecutor, which
            // builds a new pool.
            executor.shutdownNow();
            executor = null;
        }
    }

    //-- Logic Handlers ----------------------------------------------------
    public synchronized void updateRefreshInterval(long fileSize) {

        // The sleep period grows with the file size (sizes clamped to 10%..100% of 125 MB),
        // then is rounded up to a multiple of 100 ms and snapped to a few fixed values.
        float normalizedSize = (float) fileSize / (float) (125 * 1024 * 1024);
        normalizedSize = Math.max(normalizedSize, 0.1f);  //keep normalized file size >=0.1
        normalizedSize = Math.min(normalizedSize, 1.0f);  //keep normalized file size <=1.0

        float adjustedInterval = 1.0f * 1000.0f * normalizedSize; // f(Normalized size)= (1.0..0.1) * 1000 milliseconds

        // For example, 30 MB normalizes to 0.24, giving 240 ms, which rounds up to 300. 50 MB
        // gives 400 ms.
        int interval = ((int) Math.ceil(adjustedInterval) + 99) / 100 * 100; //Round up to a multiple of 100.

        // The result is always 100, 200, 500 or 1000, so it is never zero and 1000 / sleepMillis
        // divides exactly. For example, 300 is snapped to 200.
        interval = 
        		interval == 300 ? 200 :
        		(interval == 400 ? 500 :
        			(interval == 600 ? 500 :
        				(interval == 700 ? 500 :
        					(interval == 800 ? 1000 :
                                (interval == 900 ? 1000 : interval)))));

        this.sleepMillis = interval;
        
        // Gives 10, 5, 2 or 1 cycles per sample, so a sample is taken about once per second
        // whatever the sleep length.
        this.refreshInterval = 1000 / sleepMillis;
    }
    
    /**
     * Gets the running average for the transfer within the long-term MovingAverage.
     */
    public float getLongTermSpeed() {
        // Averages byte deltas per sample, which works out to roughly bytes per second.
        return longTermSpeed.getAverage();
    }

    /**
     * Resets byte difference count to \p bytes value.
     * @param bytes The number to reset the difference count to.
     */
    public synchronized void setLastBytes(long bytes) {
        lastBytes = bytes;
    }

    /**
     * Gets the running average for the transfer within the short-term MovingAverage.
     */
    public float getShortTermSpeed() {
        return shortTermSpeed.getAverage();
    }
    
    /**
     * Whether the long-term MovingAverage is full.
     */
    public boolean isLongTermSlow() {
        return longTermSpeed.isFull();
    }

    /**
     * Whether the short-term MovingAverage is full.
     */
    public boolean isShortTermSlow() {
        return shortTermSpeed.isFull();
    }
    
    private boolean slowMode;
    /**
     * Resumes the transfer monitoring by clearing the paused flag.
     */
    public void resumeMonitoring() {
        paused = false;
    }
    
    /**
     * Starts the transfer monitoring by resetting the ShortTermSpeed and LongTermSpeed averages and
     * then submitting this TransferMonitor to the executor.
     */
    public void start() {
        shortTermSpeed.reset();
        longTermSpeed.reset();
        // Zero makes the first loop cycle take a sample immediately.
        refreshCounter = 0;
        running = true;
        paused  = false;
        task = getExecutor().submit(this);
    }

    /**
     * Stops the transfer monitoring by setting this.running to false and cancelling the task.
     */
    public void stop() {
        running = false;
        if (task != null) {
            // Interrupts a thread that is sleeping. The loop then exits because running is already
            // false.
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Pauses the transfer monitoring by setting the paused flag.
     */
    public void pauseMonitoring() {
        paused = true;
    }
    
    /**
     * The main run() method for the TransferMonitor Runnable object.
     */
    @Override
    public void run() {
        
        while (running) {

            if (!paused) {
                if (!slowMode) {
                    // Holds the monitor lock so updateRefreshInterval and setLastBytes cannot
                    // change the counter or the baseline in the middle of a sample.
                    synchronized (this) {
                        if (refreshCounter == 0) {
                            // The resume offset serves as the byte count so far. A negative delta,
                            // as after the offset moves backwards, is clamped to 0.
                            long totalBytes = transfer.getResumeOffset();
                            long newBytes = totalBytes - lastBytes;

                            newBytes = Math.max(0, newBytes);

                            // The baseline moves even when the delta was clamped, so the next
                            // sample measures from the new offset.
                            lastBytes = totalBytes;
                            shortTermSpeed.add(newBytes);
                            longTermSpeed.add(newBytes);

                            refreshCounter = refreshInterval;
                        }

                        refreshCounter--;
                    }
                }

                // Checked again because stop or pause may have been called while the sample was
                // being taken.
                if (running && !paused) {
                    transfer.notifyProgress();
                }
            }
            
            try {
                // An interrupt, from stop() or from the executor shutting down, ends this loop.
                Thread.sleep((slowMode) ? pausedSleepMillis : sleepMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

}
