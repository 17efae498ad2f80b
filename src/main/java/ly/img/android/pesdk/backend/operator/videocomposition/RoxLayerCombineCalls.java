/*
 * Marks a RoxLayerCombineOperation dirty on any of five events from four settings sources: canvas
 * mode, history creation, the layer list, the layer preview-dirty signal and the transformation.
 * Each event has its own synchrony entry and handler, and every handler makes the same flagAsDirty
 * call. The init callback flags the target once if the context reports any of the five. The
 * main-thread and worker-thread maps are empty, and every instance returns the same static maps
 * and callback.
 */
package ly.img.android.pesdk.backend.operator.videocomposition;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class RoxLayerCombineCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;


  static {
    // In the TreeMap the keys sort as EditorShowState, HistoryState, LayerListSettings.LAYER_LIST,
    // LayerListSettings.PREVIEW_DIRTY, TransformSettings, because String comparison orders them by
    // character.
    synchronyCalls = new TreeMap<String, EventCall>();
    synchronyCalls.put("EditorShowState.CANVAS_MODE", (context, target, init) -> {
      // The cast assumes a RoxLayerCombineOperation; any other target throws ClassCastException.
      RoxLayerCombineOperation targetObj1 = (RoxLayerCombineOperation) target;
      onCanvasModeChanged(context, targetObj1, init);
    });

    synchronyCalls.put("HistoryState.HISTORY_CREATED", (context, target, init) -> {
      RoxLayerCombineOperation targetObj1 = (RoxLayerCombineOperation) target;
      onHistoryCreated(context, targetObj1, init);
    });

    synchronyCalls.put("LayerListSettings.LAYER_LIST", (context, target, init) -> {
      RoxLayerCombineOperation targetObj1 = (RoxLayerCombineOperation) target;
      onLayerListChanged(context, targetObj1, init);
    });

    synchronyCalls.put("LayerListSettings.PREVIEW_DIRTY", (context, target, init) -> {
      RoxLayerCombineOperation targetObj1 = (RoxLayerCombineOperation) target;
      onPreviewDirtyChanged(context, targetObj1, init);
    });

    synchronyCalls.put("TransformSettings.TRANSFORMATION", (context, target, init) -> {
      RoxLayerCombineOperation targetObj1 = (RoxLayerCombineOperation) target;
      onTransformationChanged(context, targetObj1, init);
    });

    mainThreadCalls = new TreeMap<String, EventCall>();

    workerThreadCalls = new TreeMap<String, EventCall>();

    initCall = (context, target, init) -> {
      RoxLayerCombineOperation targetObj1 = (RoxLayerCombineOperation) target;
      onAnyLayerChanged(context, targetObj1, init);
    };
  }

  private static void onCanvasModeChanged(EditorContext context, RoxLayerCombineOperation target, boolean init)
  {
      // init is not read, so the first call and later calls act alike.
      target.flagAsDirty();
  }

  private static void onHistoryCreated(EditorContext context, RoxLayerCombineOperation target, boolean init)
  {
      // Same body as the other four handlers: the target is flagged, and which event caused it is
      // not recorded.
      target.flagAsDirty();
  }

  private static void onLayerListChanged(EditorContext context, RoxLayerCombineOperation target, boolean init)
  {
      target.flagAsDirty();
  }

  private static void onPreviewDirtyChanged(EditorContext context, RoxLayerCombineOperation target, boolean init)
  {
      target.flagAsDirty();
  }

  private static void onTransformationChanged(EditorContext context, RoxLayerCombineOperation target, boolean init)
  {
      target.flagAsDirty();
  }

  private static void onAnyLayerChanged(EditorContext context, RoxLayerCombineOperation target, boolean init)
  {
      // Stops at the first reported event in the order written. With only TRANSFORMATION reported,
      // all five checks run before the target is flagged. With none reported, init leaves the
      // operation unchanged.
      if(context.hasEvent("EditorShowState.CANVAS_MODE") || context.hasEvent("HistoryState.HISTORY_CREATED") || context.hasEvent("LayerListSettings.LAYER_LIST") || context.hasEvent("LayerListSettings.PREVIEW_DIRTY") || context.hasEvent("TransformSettings.TRANSFORMATION")) {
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
