/*
 * Counts down a timeout in fixed steps on a Handler bound to the constructing thread's Looper,
 * calling onTick with the number of whole intervals left and then onCountdown once. start posts
 * the runnable at once, and each run shortens the remaining time and reposts itself after one
 * interval. pause removes all pending callbacks, and resume posts the runnable again after a full
 * interval. After the countdown ends, doCleanup clears the handler, the callback and the runnable,
 * so later pause or resume calls do nothing.
 */
package com.altarel.IMP.activity.gallery;

import android.os.Handler;

public class CountdownTimer {
    interface TickHandler {
        void onTick(long ticks);

        void onCountdown();
    }

    private Handler mHandler;

    private TickHandler mTickHandler;

    private TickRunnable mTickRunnable;

    private class TickRunnable implements Runnable {
        private long mTimeOut;
        private long mTickInterval;

        public TickRunnable(long timeOut, long tickInterval) {
            mTimeOut = timeOut;
            mTickInterval = tickInterval;
        }

        public void pause() {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }

        public void resume() {
            if (mHandler != null) {
                mHandler.postDelayed(this, mTickInterval);
            }
        }

        @Override
        public void run() {
            // With a timeout of 3000 and an interval of 1000, the runs report ticks 3, 2 and 1,
            // and the fourth run calls onCountdown.
            long fullTicks = mTimeOut / mTickInterval;
            mTimeOut = Math.max(0, mTimeOut - mTickInterval);
            if (fullTicks != 0) {
                mTickHandler.onTick(fullTicks);
                mHandler.postDelayed(this, mTickInterval);
            } else {
                mTickHandler.onCountdown();
                doCleanup();
            }
        }
    }

    public CountdownTimer(long timeOut, long tickInterval, TickHandler tickHandler) {
        mTickHandler = tickHandler;
        mHandler = new Handler();
        mTickRunnable = new TickRunnable(timeOut, tickInterval);
    }

    public void doCleanup() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            // Clearing these fields makes every later pause and resume call a no-op.
            mHandler = null;
            mTickHandler = null;
            mTickRunnable = null;
        }
    }

    public void pause() {
        if (mTickRunnable != null) {
            mTickRunnable.pause();
        }
    }

    public void resume() {
        if (mTickRunnable != null) {
            mTickRunnable.resume();
        }
    }

    public void start() {
        mHandler.post(mTickRunnable);
    }
}
