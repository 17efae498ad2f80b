package ly.img.android.pesdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The dispatcher will delay all events for a specific timer until the timer is reached.
 * To restart the timer all you have to do is to add a new timer event before the timer is reached,
 * because the timer will be restarted. The delay function will never do an callback if the timer is
 * not at it's end. If a new listener will be added with an active timer this listener will get the
 * event as soon as the timer ends.
 *
 * @param <T> The enum type of the event
 */
public class DelayedDispatcher<T extends Enum<?>> {

  public interface Listener<T extends Enum<?>> {
    void onEvent(T type);
  }

  private final Handler handler;
  private volatile DelayTimerThread delayThread;
  private volatile long deadline;

  private final T event;
  private final ListenerList listeners;

  /**
   * @param event The event that is passed to the listeners.
   */
  public DelayedDispatcher(T event) {
    this.event = event;
    this.listeners = new ListenerList();
    // Listeners are always notified on the main thread.
    this.handler = new Handler(Looper.getMainLooper());
  }

  private class ListenerList extends LockedList<Listener<T>> {

    void notifyListeners(T event) {
      for (Listener<T> listener : this) {
        listener.onEvent(event);
      }
    }

  }

  private class DelayTimerThread extends Thread implements Runnable {

    @Override
    public void run() {
      // The thread sleeps until the deadline. It rechecks after each wake because delay() may have
      // moved the deadline later, and an interrupt only causes a recheck.
      super.run();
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
    // Cleared first, so startTimer can create a new thread if the deadline moved after the old
    // thread stopped waiting.
    delayThread = null;
    if (getRemainingTime() >= 1) {
      startTimer();
    } else {
      listeners.notifyListeners(event);
    }
  }

  private synchronized void postDispatch() {
    handler.post(this::dispatchIfDue);
  }

  private synchronized void startTimer() {
    // While a thread is running, a new delay only moves the deadline; that thread picks it up.
    if (delayThread == null) {
      delayThread = new DelayTimerThread();
      delayThread.start();
    }
  }

  private long getRemainingTime() {
    return deadline - System.currentTimeMillis();
  }

  /**
   * Add a listener to the Dispatcher.
   *
   * @param listener The listener to add
   * @return this
   */
  public DelayedDispatcher<T> addListener(Listener<T> listener) {
    listeners.moveToEnd(listener);
    return this;
  }

  /**
   * Delay dispatching for the chosen time.
   *
   * @param timeMS The time in milliseconds to delay the dispatching
   * @return this
   */
  public DelayedDispatcher<T> delay(int timeMS) {
    // Overwrites any earlier deadline, restarting the wait from now.
    deadline = System.currentTimeMillis() + timeMS;
    startTimer();
    return this;
  }
}
