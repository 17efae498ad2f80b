/*
 * Adapts an Android Handler to the RxJava Scheduler API: direct tasks and worker tasks are wrapped
 * in DelayedTask and posted to the handler's looper after the delay. Workers tag their messages
 * with themselves so one dispose removes all their pending tasks; direct tasks carry no tag and
 * are cancelled one at a time through their own DelayedTask.
 */
package mainthread;

import android.os.Handler;
import android.os.Message;

import io.reactivex.disposables.Disposable;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposables;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.TimeUnit;

final class HandlerScheduler extends Scheduler {
  private final Handler handler;

  HandlerScheduler(Handler handler) {
    this.handler = handler;
  }

  @Override
  public Worker createWorker() {
    return new HandlerWorker(handler);
  }

  @Override
  public Disposable scheduleDirect(Runnable run,
                                        long delay,
                                        TimeUnit unit) {
    if (run == null) throw new NullPointerException("run == null");
    if (unit == null) throw new NullPointerException("unit == null");

    // onSchedule lets a global RxJava hook wrap the runnable before it is queued.
    run = RxJavaPlugins.onSchedule(run);
    DelayedTask task = new DelayedTask(handler, run);

    // The delay is converted to milliseconds, e.g. 2 SECONDS becomes 2000 ms; Handler treats a
    // negative delay as no delay.
    handler.postDelayed(task, unit.toMillis(delay));

    return task;
  }

  private static final class DelayedTask implements Runnable, Disposable {
    private final Handler handler;
    private final Runnable task;
    private volatile boolean disposed;

    DelayedTask(Handler handler, Runnable task) {
      this.handler = handler;
      this.task = task;
    }

    @Override public void dispose() {
      disposed = true;
      // removeCallbacks drops this runnable only while it is still queued on the handler.
      handler.removeCallbacks(this);
    }

    @Override public boolean isDisposed() {
      return disposed;
    }

    @Override public void run() {
      try {
        task.run();
      } catch (Throwable t) {
        // Errors are handed to RxJavaPlugins.onError instead of propagating out of run on the
        // looper thread.
        RxJavaPlugins.onError(t);
      }
    }
  }

  private static final class HandlerWorker extends Worker {
    private final Handler handler;
    private volatile boolean disposed;

    HandlerWorker(Handler handler) {
      this.handler = handler;
    }

    @Override
    public Disposable schedule(Runnable run,
                                        long delay,
                                        TimeUnit unit) {
      if (run == null) throw new NullPointerException("run == null");
      if (unit == null) throw new NullPointerException("unit == null");

      // A disposed worker accepts no new work and returns an already-disposed Disposable.
      if (disposed) {
        return Disposables.disposed();
      }

      run = RxJavaPlugins.onSchedule(run);

      DelayedTask scheduled = new DelayedTask(handler, run);

      Message message = Message.obtain(handler, scheduled);
      message.obj = this; // Used as token for batch disposal of this worker's runnables.

      handler.sendMessageDelayed(message, unit.toMillis(delay));

      // Re-check disposed state for removing in case we were racing a call to dispose().
      if (disposed) {
        handler.removeCallbacks(scheduled);
        return Disposables.disposed();
      }

      return scheduled;
    }

    @Override
    public void dispose() {
      disposed = true;
      // Removes every pending message whose obj is this worker, which covers every task queued
      // through schedule.
      handler.removeCallbacksAndMessages(this /* token */);
    }

    @Override
    public boolean isDisposed() {
      return disposed;
    }
  }
}
