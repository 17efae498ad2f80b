/*
 * Marks a RoxFocusOperation dirty whenever any of four focus settings changes: gradient radius,
 * intensity, mode or position. Each setting has its own synchrony entry with its own handler, but
 * all four handlers make the same flagAsDirty call. The init callback flags the target once if the
 * context reports any of the four events. The main-thread and worker-thread maps stay empty, and
 * all instances share the static maps.
 */
package ly.img.android.pesdk.backend.operator.videocomposition;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class RoxFocusCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;


  static {
    // The TreeMap orders keys as GRADIENT_RADIUS, INTENSITY, MODE, POSITION, whatever order they
    // are put in.
    synchronyCalls = new TreeMap<String, EventCall>();
    synchronyCalls.put("FocusSettings.GRADIENT_RADIUS", (context, target, init) -> {
      // Every entry casts to RoxFocusOperation, so this registry can only be driven with that
      // target type; any other throws ClassCastException.
      RoxFocusOperation targetObj1 = (RoxFocusOperation) target;
      onGradientRadiusChanged(context, targetObj1, init);
    });

    synchronyCalls.put("FocusSettings.INTENSITY", (context, target, init) -> {
      RoxFocusOperation targetObj1 = (RoxFocusOperation) target;
      onFocusIntensityChanged(context, targetObj1, init);
    });

    synchronyCalls.put("FocusSettings.MODE", (context, target, init) -> {
      RoxFocusOperation targetObj1 = (RoxFocusOperation) target;
      onFocusModeChanged(context, targetObj1, init);
    });

    synchronyCalls.put("FocusSettings.POSITION", (context, target, init) -> {
      RoxFocusOperation targetObj1 = (RoxFocusOperation) target;
      onFocusPositionChanged(context, targetObj1, init);
    });

    mainThreadCalls = new TreeMap<String, EventCall>();

    workerThreadCalls = new TreeMap<String, EventCall>();

    initCall = (context, target, init) -> {
      RoxFocusOperation targetObj1 = (RoxFocusOperation) target;
      onAnyFocusChanged(context, targetObj1, init);
    };
  }

  private static void onGradientRadiusChanged(EditorContext context, RoxFocusOperation target, boolean init)
  {
      // The four handlers have identical bodies, so changing how one event is handled means
      // editing only that method.
      target.flagAsDirty();
  }

  private static void onFocusIntensityChanged(EditorContext context, RoxFocusOperation target, boolean init)
  {
      target.flagAsDirty();
  }

  private static void onFocusModeChanged(EditorContext context, RoxFocusOperation target, boolean init)
  {
      target.flagAsDirty();
  }

  private static void onFocusPositionChanged(EditorContext context, RoxFocusOperation target, boolean init)
  {
      target.flagAsDirty();
  }

  private static void onAnyFocusChanged(EditorContext context, RoxFocusOperation target, boolean init)
  {
      // Tests run in the order radius, intensity, position, mode, and stop at the first reported
      // event. For example, with only MODE reported, all four are queried and the target is
      // flagged once. With none reported, init does nothing.
      if(context.hasEvent("FocusSettings.GRADIENT_RADIUS") || context.hasEvent("FocusSettings.INTENSITY") || context.hasEvent("FocusSettings.POSITION") || context.hasEvent("FocusSettings.MODE")) {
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
