/*
 * Routes the filter choice and the filter intensity events to a RoxFilterOperation, marking it
 * dirty on either one. The static block registers two synchrony entries and an init callback that
 * checks the context for the same two event names. The main-thread and worker-thread maps are
 * empty. All instances share these static maps, because the getters return the fields directly.
 */
package ly.img.android.pesdk.backend.operator.videocomposition;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class RoxFilterCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;


  static {
    synchronyCalls = new TreeMap<String, EventCall>();
    // Keys are exact event-name strings; a name spelled differently here would never match an
    // incoming event.
    synchronyCalls.put("FilterSettings.FILTER", (context, target, init) -> {
      // The lambda assumes a RoxFilterOperation target and throws ClassCastException for any other
      // type.
      RoxFilterOperation targetObj1 = (RoxFilterOperation) target;
      onFilterChanged(context, targetObj1, init);
    });

    synchronyCalls.put("FilterSettings.INTENSITY", (context, target, init) -> {
      RoxFilterOperation targetObj1 = (RoxFilterOperation) target;
      onIntensityChanged(context, targetObj1, init);
    });

    mainThreadCalls = new TreeMap<String, EventCall>();

    workerThreadCalls = new TreeMap<String, EventCall>();

    initCall = (context, target, init) -> {
      RoxFilterOperation targetObj1 = (RoxFilterOperation) target;
      onFilterOrIntensityChanged(context, targetObj1, init);
    };
  }

  private static void onFilterChanged(EditorContext context, RoxFilterOperation target, boolean init)
  {
      // Neither handler reads the context or init, so both events lead to the same flagAsDirty
      // call.
      target.flagAsDirty();
  }

  private static void onIntensityChanged(EditorContext context, RoxFilterOperation target, boolean init)
  {
      target.flagAsDirty();
  }

  private static void onFilterOrIntensityChanged(EditorContext context, RoxFilterOperation target, boolean init)
  {
      // If the context reports only FILTER, the OR stops there and the target is flagged. If it
      // reports neither event, init changes nothing.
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
