/*
 * Links the colour-adjustment preview-dirty event to a RoxAdjustOperation and marks it dirty when
 * that event arrives or, at init, when the context already reports it. The static block fills one
 * synchrony entry and the init callback, and leaves the main-thread and worker-thread maps empty.
 * All instances share these static maps, since the getters hand back the fields themselves.
 */
package ly.img.android.pesdk.backend.operator.videocomposition;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class RoxAdjustCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;


  static {
    synchronyCalls = new TreeMap<String, EventCall>();
    synchronyCalls.put("ColorAdjustmentSettings.PREVIEW_DIRTY", (context, target, init) -> {
      // Casting the generic target means any other operation type here throws ClassCastException.
      RoxAdjustOperation targetObj1 = (RoxAdjustOperation) target;
      onColorPreviewDirtyChanged(context, targetObj1, init);
    });

    mainThreadCalls = new TreeMap<String, EventCall>();

    workerThreadCalls = new TreeMap<String, EventCall>();

    initCall = (context, target, init) -> {
      RoxAdjustOperation targetObj1 = (RoxAdjustOperation) target;
      onAnyColorChanged(context, targetObj1, init);
    };
  }

  private static void onColorPreviewDirtyChanged(EditorContext context, RoxAdjustOperation target, boolean init)
  {
      // The init flag is ignored, so a first and a later delivery of the event have the same
      // effect.
      target.flagAsDirty();
  }

  private static void onAnyColorChanged(EditorContext context, RoxAdjustOperation target, boolean init)
  {
      // Flags the target only if the context reports this one event, so an init without it leaves
      // the operation as it was.
      if(context.hasEvent("ColorAdjustmentSettings.PREVIEW_DIRTY")) {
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
