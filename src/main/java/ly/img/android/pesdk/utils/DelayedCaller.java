/*
 * Coalesces delayed calls. Each schedule moves a shared deadline and adds a target. A single
 * background thread sleeps until that deadline, then posts to the main looper, where the callback
 * runs for every target if the deadline has not moved again. setCallback must be called before the
 * first dispatch.
 */
package ly.img.android.pesdk.utils;

import android.os.Handler;
import android.os.Looper;

public class DelayedCaller<T> {

  public interface Callback<T> {
    void invoke(T target);
  }

  private final WeakCallSet<T> targets;

  private final Handler handler;
  private volatile CallbackTimerThread timerThread;
  private volatile long deadline;

  private Callback<T> callback;

  public DelayedCaller() {
    this.targets = new WeakCallSet<T>() {
    };
    this.handler = new Handler(Looper.getMainLooper());
  }

  private class CallbackTimerThread extends Thread implements Runnable {

    @Override
    public void run() {
      super.run();
      // The deadline is read again after each sleep, so a schedule made during the sleep extends
      // the wait.
      while (true) {
        long remaining = getRemainingTime();
        if (remaining < 1) {
          break;
        }
        try {
          Thread.sleep(remaining);
        } catch (InterruptedException e) {
        }
      }
      postDispatch();
    }

  }

  private void dispatchIfDue() {
    // Cleared before the check so that startTimer can start a new thread if the deadline was
    // pushed back.
    timerThread = null;
    if (getRemainingTime() >= 1) {
      startTimer();
    } else {
      for (T target : targets) {
        callback.invoke(target);
      }
    }
  }

  private synchronized void postDispatch() {
    handler.post(this::dispatchIfDue);
  }

  private synchronized void startTimer() {
    if (timerThread == null) {
      timerThread = new CallbackTimerThread();
      timerThread.start();
    }
  }

  private long getRemainingTime() {
    return deadline - System.currentTimeMillis();
  }

  public DelayedCaller<T> setCallback(Callback<T> callback) {
    this.callback = callback;
    return this;
  }

  public DelayedCaller<T> schedule(int timeMS, T target) {
    // A later call replaces the deadline even if it is earlier; schedule(500) followed 50 ms later
    // by schedule(100) fires after about 150 ms.
    deadline = System.currentTimeMillis() + timeMS;
    targets.addItem(target);
    startTimer();
    return this;
  }
}
