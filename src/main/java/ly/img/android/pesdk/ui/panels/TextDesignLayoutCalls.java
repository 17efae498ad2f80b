/*
 * Registers one synchrony handler that makes a TextDesignLayoutToolPanel update its selection
 * whenever the TextDesignLayerSettings config event fires; the main-thread and worker maps are
 * empty. The init call repeats that update once if the context already reports the event.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;

public class TextDesignLayoutCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;

  static {
    synchronyCalls = new TreeMap<>();
    synchronyCalls.put(
        "TextDesignLayerSettings.CONFIG",
        (context, ref, change) -> {
          ((TextDesignLayoutToolPanel) ref).setSelection();
        }
    );

    mainThreadCalls = new TreeMap<>();

    workerThreadCalls = new TreeMap<>();

    initCall = (context, ref, change) -> {
      TextDesignLayoutToolPanel textToolPanel = (TextDesignLayoutToolPanel) ref;
      // Called directly rather than through a main-thread task, matching its place in the
      // synchrony map instead of the main-thread map.
      if (context.hasEvent("TextDesignLayerSettings.CONFIG")) {
        textToolPanel.setSelection();
      }
    };
  }

  @NonNull
  @Override
  public Map<String, EventCall> getSynchronyCalls() {
    return synchronyCalls;
  }

  @NonNull
  @Override
  public Map<String, EventCall> getMainThreadCalls() {
    return mainThreadCalls;
  }

  @NonNull
  @Override
  public Map<String, EventCall> getWorkerThreadCalls() {
    return workerThreadCalls;
  }

  @NonNull
  @Override
  public EventCall getInitCall() {
    return initCall;
  }
}
