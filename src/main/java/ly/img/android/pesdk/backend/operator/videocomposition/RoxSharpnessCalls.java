/*
 * Marks a RoxSharpnessOperation dirty when the sharpness value of the colour adjustment settings
 * changes. The synchrony map holds that single entry, and the init callback flags the target only
 * if the context already reports the same event. The main-thread and worker-thread maps are
 * created empty. All instances share the static maps, because the getters return the fields
 * directly.
 */
package ly.img.android.pesdk.backend.operator.videocomposition;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class RoxSharpnessCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;


  static {
    synchronyCalls = new TreeMap<String, EventCall>();
    synchronyCalls.put("ColorAdjustmentSettings.SHARPNESS", (context, target, init) -> {
      // The target must be a RoxSharpnessOperation; any other type throws ClassCastException.
      RoxSharpnessOperation targetObj1 = (RoxSharpnessOperation) target;
      onSharpnessChanged(context, targetObj1, init);
    });

    mainThreadCalls = new TreeMap<String, EventCall>();

    workerThreadCalls = new TreeMap<String, EventCall>();

    initCall = (context, target, init) -> {
      RoxSharpnessOperation targetObj1 = (RoxSharpnessOperation) target;
      onAnySharpnessChanged(context, targetObj1, init);
    };
  }

  private static void onSharpnessChanged(EditorContext context, RoxSharpnessOperation target, boolean init)
  {
      // init is ignored here, so every delivery of the event flags the target.
      target.flagAsDirty();
  }

  private static void onAnySharpnessChanged(EditorContext context, RoxSharpnessOperation target, boolean init)
  {
      // When the context does not report SHARPNESS, init returns without changing the operation.
      if(context.hasEvent("ColorAdjustmentSettings.SHARPNESS")) {
          target.flagAsDirty();
      }
  }

  @NonNull
  @Override
  public EventCall getInitCall() {
    return initCall;
  }

  @NonNull
  @Override
  public Map<String, EventCall> getMainThreadCalls() {
    return mainThreadCalls;
  }

  @NonNull
  @Override
  public Map<String, EventCall> getSynchronyCalls() {
    return synchronyCalls;
  }

  @NonNull
  @Override
  public Map<String, EventCall> getWorkerThreadCalls() {
    return workerThreadCalls;
  }

}
