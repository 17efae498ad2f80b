/*
 * Flags a RoxCropMaskOperation dirty on two unrelated events: a change of crop aspect and the
 * start of an export. The static block registers both as synchrony entries that call the same
 * flagAsDirty, and adds an init callback that checks the context for either event. The main-thread
 * and worker-thread maps stay empty. All instances return the same static maps.
 */
package ly.img.android.pesdk.backend.operator.videocomposition;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class RoxCropMaskCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;


  static {
    synchronyCalls = new TreeMap<String, EventCall>();
    // In the TreeMap this key sorts before TransformSettings.ASPECT, because 'P' precedes 'T'.
    synchronyCalls.put("ProgressState.EXPORT_START", (context, target, init) -> {
      // The cast requires a RoxCropMaskOperation target; any other type throws ClassCastException.
      RoxCropMaskOperation targetObj1 = (RoxCropMaskOperation) target;
      onExportStarted(context, targetObj1, init);
    });

    synchronyCalls.put("TransformSettings.ASPECT", (context, target, init) -> {
      RoxCropMaskOperation targetObj1 = (RoxCropMaskOperation) target;
      onAspectChanged(context, targetObj1, init);
    });

    mainThreadCalls = new TreeMap<String, EventCall>();

    workerThreadCalls = new TreeMap<String, EventCall>();

    initCall = (context, target, init) -> {
      RoxCropMaskOperation targetObj1 = (RoxCropMaskOperation) target;
      onAspectOrExportChanged(context, targetObj1, init);
    };
  }

  private static void onExportStarted(EditorContext context, RoxCropMaskOperation target, boolean init)
  {
      // The handlers for both events have the same body, so the target cannot tell which event
      // marked it dirty.
      target.flagAsDirty();
  }

  private static void onAspectChanged(EditorContext context, RoxCropMaskOperation target, boolean init)
  {
      target.flagAsDirty();
  }

  private static void onAspectOrExportChanged(EditorContext context, RoxCropMaskOperation target, boolean init)
  {
      // The check short-circuits: if ASPECT is reported, EXPORT_START is not queried. If only
      // EXPORT_START is reported, the second test flags the target. With neither, init leaves it
      // unchanged.
      if(context.hasEvent("TransformSettings.ASPECT") || context.hasEvent("ProgressState.EXPORT_START")) {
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
