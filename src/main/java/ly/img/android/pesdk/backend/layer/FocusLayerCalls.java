/*
 * Maps event names to actions on a FocusUILayer, in three tables grouped by the thread they are
 * meant to run on, plus one init call that replays them. Each table entry casts the layer and
 * makes one call: a transformation event applies the EditorShowState, while focus setting events
 * show the focus, refresh the UI or start a fade-out. The init call checks the context for each
 * known event and performs the same actions, calling applyState directly and handing the focus UI
 * calls to ThreadUtils.runOnMainThread. All tables are static, so every instance returns the same
 * maps.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class FocusLayerCalls implements CallRegistry {
  /**
   * The getters hand out these same TreeMap objects, so a change made through any returned map is
   * seen by every caller; TreeMap keeps the keys in string order.
   */
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;

  static {
    synchronyCalls = new TreeMap<>();

    // The current EditorShowState is read from the context when the event is handled and then
    // passed to the layer.
    synchronyCalls.put("EditorShowState.TRANSFORMATION", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final FocusUILayer focusLayer = (FocusUILayer) layer;

      focusLayer.applyState(context.getStateModel(EditorShowState.class));
    });

    mainThreadCalls = new TreeMap<>();

    mainThreadCalls.put("FocusSettings.GRADIENT_RADIUS", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final FocusUILayer focusLayer = (FocusUILayer) layer;

      focusLayer.showFocus();
    });

    mainThreadCalls.put("FocusSettings.INTENSITY", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final FocusUILayer focusLayer = (FocusUILayer) layer;

      focusLayer.refreshUi();
    });

    mainThreadCalls.put("FocusSettings.MODE", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final FocusUILayer focusLayer = (FocusUILayer) layer;

      focusLayer.startFadeOut();
    });

    mainThreadCalls.put("FocusSettings.POSITION", (context, layer, hasLifeCycle) -> {
      @SuppressWarnings("UnnecessaryLocalVariable")
      final FocusUILayer focusLayer = (FocusUILayer) layer;

      focusLayer.showFocus();
    });

    // Left empty: no focus work is routed to a worker thread.
    workerThreadCalls = new TreeMap<>();

  }

  private static EventCall initCall = (context, layer, hasLifeCycle) -> {
    final FocusUILayer focusLayer = (FocusUILayer) layer;

    if (context.hasEvent("EditorShowState.TRANSFORMATION")) {
      focusLayer.applyState(context.getStateModel(EditorShowState.class));
    }

    if (context.hasEvent("FocusSettings.MODE")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          focusLayer.startFadeOut();
        }
      });
    }

    // Either event triggers showFocus, but only one task is posted when both are present, matching
    // the two table entries that share this action.
    if (context.hasEvent("FocusSettings.GRADIENT_RADIUS") || context.hasEvent("FocusSettings.POSITION")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          focusLayer.showFocus();
        }
      });
    }

    if (context.hasEvent("FocusSettings.INTENSITY")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          focusLayer.refreshUi();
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
