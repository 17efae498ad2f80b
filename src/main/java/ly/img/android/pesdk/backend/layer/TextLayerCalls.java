/*
 * Keeps a TextGlLayer in step with two editor events. Horizontal flips pass TransformSettings on
 * from the synchronous table, and show-state transformations apply EditorShowState from the
 * main-thread table. The init call replays both when the context holds those events: it posts the
 * show-state update through ThreadUtils.runOnMainThread and syncs the flip directly on the calling
 * thread.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

public class TextLayerCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;

  static {
    synchronyCalls = new TreeMap<>();

    synchronyCalls.put("TransformSettings.HORIZONTAL_FLIP", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final TextGlLayer textGlLayer = (TextGlLayer) layer;

      textGlLayer.syncFlipState(context.getStateModel(TransformSettings.class));
    });

    mainThreadCalls = new TreeMap<>();

    mainThreadCalls.put("EditorShowState.TRANSFORMATION", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final TextGlLayer textGlLayer = (TextGlLayer) layer;

      textGlLayer.updateFromShowState(context.getStateModel(EditorShowState.class));
    });

    // No text layer action is registered for a worker thread.
    workerThreadCalls = new TreeMap<>();

  }

  private static EventCall initCall = (context, layer, hasLifeCycle) -> {
    final TextGlLayer textGlLayer = (TextGlLayer) layer;

    if (context.hasEvent("EditorShowState.TRANSFORMATION")) {
      // The posted task reads EditorShowState from the context when it runs on the main thread,
      // not when the init call checks for the event. It therefore sees whatever state the context
      // holds at that later point.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          textGlLayer.updateFromShowState(context.getStateModel(EditorShowState.class));
        }
      });
    }

    if (context.hasEvent("TransformSettings.HORIZONTAL_FLIP")) {
      textGlLayer.syncFlipState(context.getStateModel(TransformSettings.class));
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
