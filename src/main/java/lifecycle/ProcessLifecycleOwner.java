/*
 * A single process-wide lifecycle owner. Its registry receives ON_PAUSE when the resumed count is
 * zero, and ON_STOP when the started count is zero and a pause has already been sent.
 */
package lifecycle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

// Provides a {@link androidx.lifecycle.LifecycleOwner} for the whole application process
public final class ProcessLifecycleOwner implements LifecycleOwner {
  private static final ProcessLifecycleOwner instance = new ProcessLifecycleOwner();

  // 计数器
  private int startedCount = 0;
  private int resumedCount = 0;

  // 标记
  private boolean pauseSent = true;
  /**
   * Both flags start true; with pauseSent true and startedCount zero, dispatchStop on a fresh
   * instance sends ON_STOP.
   */
  private boolean stopSent = true;

  private final LifecycleRegistry registry = new LifecycleRegistry(this);

  private final Runnable delayedDispatch = new DispatchRunnable(this);

  final LifecycleCallbacks activityCallbacks = new LifecycleCallbacks(this);

  private ProcessLifecycleOwner() {
  }

  @NonNull
  public static LifecycleOwner get() {
    return instance;
  }

  final void dispatchPause() {
    if (resumedCount == 0) {
      pauseSent = true;
      registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }
  }

  final void dispatchStop() {
    // This requires pauseSent, which is why DispatchRunnable calls dispatchPause first.
    if (startedCount == 0 && pauseSent) {
      registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
      stopSent = true;
    }
  }

  @Override
  @NonNull
  public final Lifecycle getLifecycle() {
    return registry;
  }
}
