/*
 * Marks a RoxScreenOperation dirty in response to the editor show state's preview-dirty event. A
 * single synchrony entry covers live events, and the init callback checks whether the context
 * already reports that event. The main-thread and worker-thread maps are created empty. The
 * getters return the static fields, so every instance shares them.
 */
package ly.img.android.pesdk.backend.operator.videocomposition;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class RoxScreenCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;


  static {
    synchronyCalls = new TreeMap<String, EventCall>();
    // This key comes from EditorShowState, unlike the ColorAdjustmentSettings and
    // LayerListSettings preview-dirty keys in the other registries, so only this exact name
    // reaches this handler.
    synchronyCalls.put("EditorShowState.PREVIEW_DIRTY", (context, target, init) -> {
      // Passing any target other than a RoxScreenOperation throws ClassCastException.
      RoxScreenOperation targetObj1 = (RoxScreenOperation) target;
      onScreenPreviewDirtyChanged(context, targetObj1, init);
    });

    mainThreadCalls = new TreeMap<String, EventCall>();

    workerThreadCalls = new TreeMap<String, EventCall>();

    initCall = (context, target, init) -> {
      RoxScreenOperation targetObj1 = (RoxScreenOperation) target;
      onAnyScreenChanged(context, targetObj1, init);
    };
  }

  private static void onScreenPreviewDirtyChanged(EditorContext context, RoxScreenOperation target, boolean init)
  {
      target.flagAsDirty();
  }

  private static void onAnyScreenChanged(EditorContext context, RoxScreenOperation target, boolean init)
  {
      // At init, the target is flagged only if the context reports EditorShowState.PREVIEW_DIRTY;
      // otherwise it is left alone.
      if(context.hasEvent("EditorShowState.PREVIEW_DIRTY")) {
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
