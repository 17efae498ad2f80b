/*
 * Routes four watermark settings to narrower flags on a RoxWatermarkOperation instead of one
 * general dirty flag. Alignment and inset both call flagPositionDirty, the image calls
 * flagImageDirty, and the size calls flagSizeDirty. All four are synchrony entries, and the
 * main-thread and worker-thread maps stay empty. The init callback calls an empty handler, so no
 * flag is set at init even if the context reports these events.
 */
package ly.img.android.pesdk.backend.operator.videocomposition;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class RoxWatermarkCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;


  static {
    // TreeMap order here is ALIGNMENT, IMAGE, INSET, SIZE.
    synchronyCalls = new TreeMap<String, EventCall>();
    synchronyCalls.put("WatermarkSettings.ALIGNMENT", (context, target, init) -> {
      // Each entry casts to RoxWatermarkOperation, so any other target type throws
      // ClassCastException.
      RoxWatermarkOperation targetObj1 = (RoxWatermarkOperation) target;
      onWatermarkAlignmentChanged(context, targetObj1, init);
    });

    synchronyCalls.put("WatermarkSettings.IMAGE", (context, target, init) -> {
      RoxWatermarkOperation targetObj1 = (RoxWatermarkOperation) target;
      onWatermarkImageChanged(context, targetObj1, init);
    });

    synchronyCalls.put("WatermarkSettings.INSET", (context, target, init) -> {
      RoxWatermarkOperation targetObj1 = (RoxWatermarkOperation) target;
      onWatermarkInsetChanged(context, targetObj1, init);
    });

    synchronyCalls.put("WatermarkSettings.SIZE", (context, target, init) -> {
      RoxWatermarkOperation targetObj1 = (RoxWatermarkOperation) target;
      onWatermarkSizeChanged(context, targetObj1, init);
    });

    mainThreadCalls = new TreeMap<String, EventCall>();

    workerThreadCalls = new TreeMap<String, EventCall>();

    initCall = (context, target, init) -> {
      RoxWatermarkOperation targetObj1 = (RoxWatermarkOperation) target;
      onAnyChanged(context, targetObj1, init);
    };
  }

  private static void onWatermarkAlignmentChanged(EditorContext context, RoxWatermarkOperation target, boolean init)
  {
      // Alignment and inset share this call, so a change to either one sets the same position
      // flag.
      target.flagPositionDirty();
  }

  private static void onWatermarkImageChanged(EditorContext context, RoxWatermarkOperation target, boolean init)
  {
      // Only an image change reaches flagImageDirty; none of the other three watermark events set
      // it.
      target.flagImageDirty();
  }

  private static void onWatermarkInsetChanged(EditorContext context, RoxWatermarkOperation target, boolean init)
  {
      target.flagPositionDirty();
  }

  private static void onWatermarkSizeChanged(EditorContext context, RoxWatermarkOperation target, boolean init)
  {
      // A size change sets only the size flag, not the position flag.
      target.flagSizeDirty();
  }

  /**
   * Empty body: unlike the other registries, this init callback does not check the context, so
   * none of the three flag methods run during init.
   */
  private static void onAnyChanged(EditorContext context, RoxWatermarkOperation target, boolean init)
  {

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
