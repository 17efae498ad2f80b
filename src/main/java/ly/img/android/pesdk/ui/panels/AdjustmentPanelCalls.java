/*
 * Connects an AdjustmentToolPanel to editor events by name. Three history events refresh the
 * panel's history display from the HistoryState model, and a color-revert event reverts the
 * panel's color. All four handlers sit in the main-thread map, and the synchrony and worker maps
 * stay empty. A separate init call checks which of these events the EditorContext holds and posts
 * the matching updates to the main thread.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Registry to bind the {@link AdjustmentToolPanel} to its Model
 */
public class AdjustmentPanelCalls implements CallRegistry {
  /**
   * Event-name-to-handler maps, one per dispatch mode. They are static, so every instance of this
   * registry shares and returns the same three maps.
   */
  private static final TreeMap<String, EventCall> synchronyCalls = new TreeMap<>();
  private static final TreeMap<String, EventCall> mainThreadCalls = new TreeMap<>();
  private static final TreeMap<String, EventCall> workerThreadCalls = new TreeMap<>();
  /**
   * Not bound to a single event: it runs onAdjustmentStateChanged, which checks the context for
   * all handled events in one pass.
   */
  private static EventCall initCall = (editorContext, execData, isStable) ->
      onAdjustmentStateChanged(editorContext, execData, isStable);

  static {
    mainThreadCalls.put(
        "ColorAdjustmentSettings.STATE_REVERTED",
        (editorContext, execData, isStable) -> {
          onColorReverted(editorContext, execData, isStable);
        });
    mainThreadCalls.put(
        "HistoryState.HISTORY_CREATED",
        (editorContext, execData, isStable) -> {
          onHistoryCreated(editorContext, execData, isStable);
        });
    mainThreadCalls.put(
        "HistoryState.REDO",
        (editorContext, execData, isStable) -> {
          onRedo(editorContext, execData, isStable);
        });
    mainThreadCalls.put(
        "HistoryState.UNDO",
        (editorContext, execData, isStable) -> {
          onUndo(editorContext, execData, isStable);
        });
  }

  /**
   * execData must be an AdjustmentToolPanel, or the cast throws ClassCastException.
   */
  private static void onColorReverted(
      EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((AdjustmentToolPanel) execData).revertColor();
  }

  /**
   * Undo, redo and history creation all lead to the same refresh: the panel receives the current
   * HistoryState model from the context.
   */
  private static void onHistoryCreated(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((AdjustmentToolPanel) execData).updateHistoryState(
        editorContext.getStateModel(HistoryState.class));
  }

  private static void onRedo(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((AdjustmentToolPanel) execData).updateHistoryState(
        editorContext.getStateModel(HistoryState.class));
  }

  private static void onUndo(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((AdjustmentToolPanel) execData).updateHistoryState(
        editorContext.getStateModel(HistoryState.class));
  }

  /**
   * Checks each event itself instead of going through the maps. For example, a context holding
   * UNDO and STATE_REVERTED posts the history task first, then the revert task.
   */
  private static void onAdjustmentStateChanged(
      final EditorContext editorContext,
      final Object execData,
      boolean isStable) {

    final AdjustmentToolPanel panel = (AdjustmentToolPanel) execData;

    // One history event is enough. If several are present, such as UNDO and REDO, only one refresh
    // is posted.
    if (editorContext.hasEvent("HistoryState.UNDO")
        || editorContext.hasEvent("HistoryState.REDO")
        || editorContext.hasEvent("HistoryState.HISTORY_CREATED")) {
      ThreadUtils.runOnMainThread(
          new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
              // The model is fetched inside the task, so the panel sees HistoryState as it is when
              // the task runs, not when it was posted.
              panel.updateHistoryState(editorContext.getStateModel(HistoryState.class));
            }
          });
    }

    if (editorContext.hasEvent("ColorAdjustmentSettings.STATE_REVERTED")) {
      ThreadUtils.runOnMainThread(
          new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
              panel.revertColor();
            }
          });
    }
  }

  @Override
  @NonNull
  public EventCall getInitCall() {
    return initCall;
  }

  @Override
  @NonNull
  public Map<String, EventCall> getMainThreadCalls() {
    // Returns the live static map, not a copy.
    return mainThreadCalls;
  }

  @Override
  @NonNull
  public Map<String, EventCall> getSynchronyCalls() {
    return synchronyCalls;
  }

  @Override
  @NonNull
  public Map<String, EventCall> getWorkerThreadCalls() {
    return workerThreadCalls;
  }
}
