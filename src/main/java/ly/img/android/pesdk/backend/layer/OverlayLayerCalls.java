/*
 * Routes editor events to an OverlayGlLayer as two kinds of work: intensity and blend mode changes
 * invalidate the layer, while revert, backdrop and export-done events reset its dirty state. All
 * handlers are in the synchronous table, and the main-thread and worker tables stay empty. The
 * init call checks the context for the same names and makes each of the two calls at most once.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;

public class OverlayLayerCalls implements CallRegistry {
  /**
   * Keyed by event name; a TreeMap holds the keys in string order.
   */
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;

  static {
    synchronyCalls = new TreeMap<>();

    // Three event names share this reset action. The init call folds them into one condition, so
    // the reset runs once even when several of them are pending.
    synchronyCalls.put("EditorSaveState.EXPORT_DONE", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final OverlayGlLayer overlayGlLayer = (OverlayGlLayer) layer;

      overlayGlLayer.resetDirty();
    });

    synchronyCalls.put("OverlaySettings.BACKDROP", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final OverlayGlLayer overlayGlLayer = (OverlayGlLayer) layer;

      overlayGlLayer.resetDirty();
    });

    synchronyCalls.put("OverlaySettings.BLEND_MODE", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final OverlayGlLayer overlayGlLayer = (OverlayGlLayer) layer;

      overlayGlLayer.invalidateLayer();
    });

    synchronyCalls.put("OverlaySettings.INTENSITY", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final OverlayGlLayer overlayGlLayer = (OverlayGlLayer) layer;

      overlayGlLayer.invalidateLayer();
    });

    synchronyCalls.put("OverlaySettings.STATE_REVERTED", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final OverlayGlLayer overlayGlLayer = (OverlayGlLayer) layer;

      overlayGlLayer.resetDirty();
    });

    mainThreadCalls = new TreeMap<>();

    workerThreadCalls = new TreeMap<>();

  }

  private static EventCall initCall = (context, layer, hasLifeCycle) -> {
    final OverlayGlLayer overlayGlLayer = (OverlayGlLayer) layer;

    // This check comes before the reset branch, so when both kinds of event are present the layer
    // is invalidated first and then has its dirty state reset.
    if (context.hasEvent("OverlaySettings.INTENSITY") || context.hasEvent("OverlaySettings.BLEND_MODE")) {
      overlayGlLayer.invalidateLayer();
    }

    if (context.hasEvent("OverlaySettings.STATE_REVERTED") || context.hasEvent("OverlaySettings.BACKDROP") || context.hasEvent("EditorSaveState.EXPORT_DONE")) {
      overlayGlLayer.resetDirty();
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
