/*
 * Marks a RoxClarityOperation dirty when the clarity value of the colour adjustment settings
 * changes. One synchrony entry handles the live event, and the init callback asks the context
 * whether that same event is already present. The main-thread and worker-thread maps are created
 * empty. The getters return the static fields, so every instance shares the same maps and
 * callback.
 */
package ly.img.android.pesdk.backend.operator.videocomposition;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class RoxClarityCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;


  static {
    synchronyCalls = new TreeMap<String, EventCall>();
    synchronyCalls.put("ColorAdjustmentSettings.CLARITY", (context, target, init) -> {
      // Any target that is not a RoxClarityOperation fails here with ClassCastException.
      RoxClarityOperation targetObj1 = (RoxClarityOperation) target;
      onClarityChanged(context, targetObj1, init);
    });

    mainThreadCalls = new TreeMap<String, EventCall>();

    workerThreadCalls = new TreeMap<String, EventCall>();

    initCall = (context, target, init) -> {
      RoxClarityOperation targetObj1 = (RoxClarityOperation) target;
      onAnyClarityChanged(context, targetObj1, init);
    };
  }

  private static void onClarityChanged(EditorContext context, RoxClarityOperation target, boolean init)
  {
      // init is not consulted, so the event always flags the target.
      target.flagAsDirty();
  }

  private static void onAnyClarityChanged(EditorContext context, RoxClarityOperation target, boolean init)
  {
      // Without a reported CLARITY event, the init callback does nothing.
      if(context.hasEvent("ColorAdjustmentSettings.CLARITY")) {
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
