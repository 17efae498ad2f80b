/*
 * Connects editor events to a TransformUILayer. A show-state transformation applies
 * EditorShowState synchronously, while an aspect change calls onTransformUpdate and a rotation
 * change requests a redraw, both from the main-thread table. The init call checks the context for
 * each of the three events and keeps the same split: it applies the show state directly and posts
 * the other two calls through ThreadUtils.runOnMainThread as separate tasks.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class TransformUiLayerCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;

  static {
    synchronyCalls = new TreeMap<>();

    // This handler is not in the main-thread table, unlike the aspect and rotation handlers, and
    // the init call likewise runs it inline without posting.
    synchronyCalls.put("EditorShowState.TRANSFORMATION", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final TransformUILayer transformUILayer = (TransformUILayer) layer;

      transformUILayer.applyState(context.getStateModel(EditorShowState.class));
    });

    mainThreadCalls = new TreeMap<>();

    mainThreadCalls.put("TransformSettings.ASPECT", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final TransformUILayer transformUILayer = (TransformUILayer) layer;

      transformUILayer.onTransformUpdate();
    });

    mainThreadCalls.put("TransformSettings.ROTATION", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final TransformUILayer transformUILayer = (TransformUILayer) layer;

      transformUILayer.requestRedraw();
    });

    // No transform UI work is routed to a worker thread.
    workerThreadCalls = new TreeMap<>();

  }

  private static EventCall initCall = (context, layer, hasLifeCycle) -> {
    final TransformUILayer transformUILayer = (TransformUILayer) layer;

    if (context.hasEvent("EditorShowState.TRANSFORMATION")) {
      transformUILayer.applyState(context.getStateModel(EditorShowState.class));
    }

    if (context.hasEvent("TransformSettings.ASPECT")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          transformUILayer.onTransformUpdate();
        }
      });
    }

    // This check is separate from the aspect check, so when both events are present two tasks are
    // posted: one calls onTransformUpdate and one requests a redraw.
    if (context.hasEvent("TransformSettings.ROTATION")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          transformUILayer.requestRedraw();
        }
      });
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
