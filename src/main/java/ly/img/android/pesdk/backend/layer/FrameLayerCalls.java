/*
 * Routes editor events to a FrameGlLayer so that it either redraws its frame or reloads the frame
 * configuration. Every handler sits in the synchronous table, and the main-thread and worker
 * tables stay empty, so no action here is posted to another thread. The init call tests the
 * context for the same event names and runs each of the two layer methods at most once, however
 * many matching events are present. For example, FRAME_SCALE and EXPORT_DONE together still cause
 * a single reload.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;

public class FrameLayerCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;

  static {
    synchronyCalls = new TreeMap<>();

    synchronyCalls.put("EditorSaveState.EXPORT_DONE", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final FrameGlLayer frameGlLayer = (FrameGlLayer) layer;

      frameGlLayer.reloadFrameConfig();
    });

    synchronyCalls.put("FrameSettings.FRAME_CONFIG", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final FrameGlLayer frameGlLayer = (FrameGlLayer) layer;

      frameGlLayer.reloadFrameConfig();
    });

    synchronyCalls.put("FrameSettings.FRAME_OPACITY", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final FrameGlLayer frameGlLayer = (FrameGlLayer) layer;

      frameGlLayer.invalidateFrameDrawing();
    });

    synchronyCalls.put("FrameSettings.FRAME_SCALE", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final FrameGlLayer frameGlLayer = (FrameGlLayer) layer;

      frameGlLayer.reloadFrameConfig();
    });

    synchronyCalls.put("TransformSettings.ASPECT", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final FrameGlLayer frameGlLayer = (FrameGlLayer) layer;

      frameGlLayer.invalidateFrameDrawing();
    });

    // A crop rectangle change needs both actions: drawing is invalidated first and the config is
    // reloaded after. The init call keeps this order because its invalidate check comes before its
    // reload check.
    synchronyCalls.put("TransformSettings.CROP_RECT", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final FrameGlLayer frameGlLayer = (FrameGlLayer) layer;

      frameGlLayer.invalidateFrameDrawing();

      frameGlLayer.reloadFrameConfig();
    });

    synchronyCalls.put("TransformSettings.CROP_RECT_TRANSLATE", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final FrameGlLayer frameGlLayer = (FrameGlLayer) layer;

      frameGlLayer.invalidateFrameDrawing();
    });

    // Empty: the frame layer receives nothing through the main-thread or worker tables.
    mainThreadCalls = new TreeMap<>();

    workerThreadCalls = new TreeMap<>();

  }

  private static EventCall initCall = (context, layer, hasLifeCycle) -> {
    final FrameGlLayer frameGlLayer = (FrameGlLayer) layer;

    // Any of these four events invalidates the drawing. CROP_RECT also appears in the next
    // condition, so on its own it causes an invalidate followed by a reload.
    if (context.hasEvent("TransformSettings.ASPECT") || context.hasEvent("TransformSettings.CROP_RECT") || context.hasEvent("TransformSettings.CROP_RECT_TRANSLATE") || context.hasEvent("FrameSettings.FRAME_OPACITY")) {
      frameGlLayer.invalidateFrameDrawing();
    }

    if (context.hasEvent("FrameSettings.FRAME_SCALE") || context.hasEvent("FrameSettings.FRAME_CONFIG") || context.hasEvent("TransformSettings.CROP_RECT") || context.hasEvent("EditorSaveState.EXPORT_DONE")) {
      frameGlLayer.reloadFrameConfig();
    }

  };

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
