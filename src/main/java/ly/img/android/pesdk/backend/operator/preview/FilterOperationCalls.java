/*
 * Maps editor event names to handlers that mark a preview GlFilterOperation for re-rendering. A
 * static block builds three name-keyed maps and one init callback once, when the class is
 * initialised, and every instance's getters return those same shared objects. Each entry casts the
 * untyped target and forwards to a private handler that calls flagAsDirty.
 */
package ly.img.android.pesdk.backend.operator.preview;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class FilterOperationCalls implements CallRegistry {
  /**
   * Keys are event names. TreeMap keeps them in String order, so FILTER precedes INTENSITY, and a
   * second put with the same key would replace the first handler.
   */
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;


  static {
    synchronyCalls = new TreeMap<String, EventCall>();
    // The cast throws ClassCastException if this registry is invoked with any target other than a
    // GlFilterOperation.
    synchronyCalls.put("FilterSettings.FILTER", (context, target, init) -> {
      GlFilterOperation targetObj = (GlFilterOperation) target;
      onFilterChanged(context, targetObj, init);
    });

    synchronyCalls.put("FilterSettings.INTENSITY", (context, target, init) -> {
      GlFilterOperation targetObj = (GlFilterOperation) target;
      onIntensityChanged(context, targetObj, init);
    });

    // Left empty, so callers get an empty map, not null, for main-thread and worker-thread
    // handlers.
    mainThreadCalls = new TreeMap<String, EventCall>();

    workerThreadCalls = new TreeMap<String, EventCall>();

    initCall = (context, target, init) -> {
      GlFilterOperation targetObj = (GlFilterOperation) target;
      onFilterOrIntensityChanged(context, targetObj, init);
    };
  }

  private static void onFilterChanged(EditorContext context, GlFilterOperation target, boolean init)
  {
      // flagAsDirty ORs pendingDirty into dirty and then sets pendingDirty, so once pendingDirty
      // is true a second call also leaves dirty true.
      target.flagAsDirty();
  }

  private static void onIntensityChanged(EditorContext context, GlFilterOperation target, boolean init)
  {
      target.flagAsDirty();
  }

  private static void onFilterOrIntensityChanged(EditorContext context, GlFilterOperation target, boolean init)
  {
      // Init path: with only INTENSITY reported, the first test fails, the second passes, and the
      // target is flagged once. With neither event reported, nothing changes.
      if(context.hasEvent("FilterSettings.FILTER") || context.hasEvent("FilterSettings.INTENSITY")) {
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
