/*
 * Forwards two editor events to a TextDesignSpriteLayer. Horizontal flips pass TransformSettings
 * to onTransformSettingsChanged through the synchronous table, and show-state transformations pass
 * EditorShowState to updateFromShowState through the main-thread table. The init call replays both
 * for events already present in the context, and it posts only the show-state update to the main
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

public class TransformLayerCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;

  static {
    synchronyCalls = new TreeMap<>();

    // The cast throws a ClassCastException if this registry is attached to any layer other than a
    // TextDesignSpriteLayer; every entry and the init call cast the same way.
    synchronyCalls.put("TransformSettings.HORIZONTAL_FLIP", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final TextDesignSpriteLayer textDesignSpriteLayer = (TextDesignSpriteLayer) layer;

      textDesignSpriteLayer.onTransformSettingsChanged(context.getStateModel(TransformSettings.class));
    });

    mainThreadCalls = new TreeMap<>();

    mainThreadCalls.put("EditorShowState.TRANSFORMATION", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final TextDesignSpriteLayer textDesignSpriteLayer = (TextDesignSpriteLayer) layer;

      textDesignSpriteLayer.updateFromShowState(context.getStateModel(EditorShowState.class));
    });

    workerThreadCalls = new TreeMap<>();

  }

  private static EventCall initCall = (context, layer, hasLifeCycle) -> {
    final TextDesignSpriteLayer textDesignSpriteLayer = (TextDesignSpriteLayer) layer;

    if (context.hasEvent("EditorShowState.TRANSFORMATION")) {
      // The task is posted rather than run inline, so updateFromShowState runs on the main thread
      // just as its main-thread table entry does. The state model is looked up inside the task, at
      // the time it runs.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          textDesignSpriteLayer.updateFromShowState(context.getStateModel(EditorShowState.class));
        }
      });
    }

    if (context.hasEvent("TransformSettings.HORIZONTAL_FLIP")) {
      textDesignSpriteLayer.onTransformSettingsChanged(context.getStateModel(TransformSettings.class));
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
