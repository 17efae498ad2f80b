/*
 * Runs a given task on a daemon thread after metadata changes and gathers bursts of change signals
 * into fewer runs. The constructor starts the thread and polls until it has entered its loop;
 * metadataChanged wakes it and stop ends it. After each wake-up the thread sleeps for checkPeriod
 * before it runs the task, so signals sent during that sleep fold into the next run.
 */
package com.gallavio.client.controller;

import com.gallavio.util.Logger;

public class MetadataUpdater implements MetadataChangeListener {

    protected PendingChangesThread thread;

    public MetadataUpdater(Runnable runnable) {
        thread = new PendingChangesThread(runnable);
        thread.start();

        // Waits until ready
        while (!thread.isReady()) {
            try {
                Thread.yield();
                // Polls every 10 ms, and an interruption of the calling thread is swallowed so the
                // wait goes on.
                Thread.sleep(10);
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    public void stop() {
        if (thread != null) {
            thread.requestStop();
            // The interrupt breaks the thread out of wait or sleep so it sees stopRequested at
            // once; the field is then nulled so later metadataChanged calls do nothing.
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public void metadataChanged() {
        if (thread != null) {
            thread.signalChange();
        }
    }

    private static class PendingChangesThread extends Thread {

        private long checkPeriod = 1000;
        private volatile boolean stopRequested=false;
        private volatile boolean ready = false;
        private final Object lock = new Object();
        private final Runnable task;

        public PendingChangesThread(Runnable task) {
            super();
            setDaemon(true);
            this.task = task;
        }

        public void requestStop() {
            stopRequested = true;
        }

        public boolean isReady() {
            return ready;
        }

        public void signalChange() {
            synchronized(lock) {
                // notify wakes the thread only while it waits; a signal sent during its sleep is
                // lost, but the task still runs on the next pass because pendingChanges is already
                // true.
                lock.notify();
            }
        }

        @Override
        public void run() {
            boolean pendingChanges = false;
            while (!stopRequested) {
                try {
                    synchronized(lock) {

                        if (!ready) {
                            ready = true;
                        }

                        // False on the first pass, so the task does not run at startup; after the
                        // first wake-up it stays true and the task runs once per pass.
                        if (pendingChanges) {
                            task.run();
                        }
                        lock.wait();

                    }
                    pendingChanges = true;
                    Thread.sleep(checkPeriod);
                } catch(InterruptedException e) {
                } catch(Throwable t) {
                    // Log in case of any exception
                    Logger.errorWithCause(TAG_LOG, MetadataUpdater.PendingChangesThread::getErrorMessage, t);
                }
            }
        }


        private static String getErrorMessage() {
            return "Exception, while handling pending changes";
        }
    }

    final static String TAG_LOG = "MetadataTableBasicUpdater";
}
