/*
 * Binds a TextDesignOptionToolPanel to editor events split across two maps. Touch end, color and
 * config changes go into the synchrony map, while double taps, history, layer-list and tool-stack
 * events go into the main-thread map. Style events call updateStyle, history events refresh from
 * HistoryState, and layer events update the selection. Touch end and tool-stack changes instead
 * pass one of two Action objects to EditorContext.schedule, and those actions later feed the
 * current UiStateMenu to the panel. The init call checks every event in the context itself.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Registry to bind the {@link TextDesignOptionToolPanel} to its UI-State.
 */
public class TextDesignPanelCalls implements CallRegistry {
  /**
   * Applies the whole UiStateMenu through applyUiStateMenu. This differs from toolStackInitCall,
   * which calls applyUiStateMenuChanged.
   */
  private static final EditorContext.Action layerTouchEndCall =
      (editorContext, execData) -> applyUiStateMenu(editorContext, execData);
  /**
   * Package-visible, and it expects the panel as execData, as passed to schedule.
   */
  static final EditorContext.Action toolStackInitCall =
      (editorContext, execData) -> applyUiStateMenuChanged(editorContext, execData);
  private static final TreeMap<String, EventCall> synchronyCalls = new TreeMap<>();
  private static final TreeMap<String, EventCall> mainThreadCalls = new TreeMap<>();
  private static final TreeMap<String, EventCall> workerThreadCalls = new TreeMap<>();
  private static EventCall initCall = (editorContext, execData, isStable) ->
      onTextStateChanged(editorContext, execData, isStable);

  static {
    // Only these three events are in the synchrony map; all other handlers here are in the
    // main-thread map.
    synchronyCalls.put(
        "EditorShowState.LAYER_TOUCH_END",
        (editorContext, execData, isStable) -> {
          onLayerTouchEnd(editorContext, execData, isStable);
        });
    synchronyCalls.put(
        "TextDesignLayerSettings.COLOR",
        (editorContext, execData, isStable) -> {
          onColorChanged(editorContext, execData, isStable);
        });
    synchronyCalls.put(
        "TextDesignLayerSettings.CONFIG",
        (editorContext, execData, isStable) -> {
          onConfigChanged(editorContext, execData, isStable);
        });
    mainThreadCalls.put(
        "EditorShowState.LAYER_DOUBLE_TAPPED",
        (editorContext, execData, isStable) -> {
          onLayerDoubleTapped(editorContext, execData, isStable);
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
    mainThreadCalls.put(
        "LayerListSettings.LAYER_LIST",
        (editorContext, execData, isStable) -> {
          onLayerListChanged(editorContext, execData, isStable);
        });
    mainThreadCalls.put(
        "LayerListSettings.SELECTED_LAYER",
        (editorContext, execData, isStable) -> {
          onLayerSelected(editorContext, execData, isStable);
        });
    mainThreadCalls.put(
        "UiStateMenu.TOOL_STACK_CHANGED",
        (editorContext, execData, isStable) -> {
          onToolStackChanged(editorContext, execData, isStable);
        });
  }

  private static void onLayerListChanged(
      EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((TextDesignOptionToolPanel) execData).updateLayerSelection();
  }

  /**
   * Both action targets fetch UiStateMenu when they run, not when they were scheduled.
   */
  private static void applyUiStateMenu(final EditorContext editorContext, final Object execData) {
    ((TextDesignOptionToolPanel) execData)
        .applyUiStateMenu(editorContext.getStateModel(UiStateMenu.class));
  }

  private static void applyUiStateMenuChanged(
      final EditorContext editorContext,
      final Object execData) {
    ((TextDesignOptionToolPanel) execData)
        .applyUiStateMenuChanged(editorContext.getStateModel(UiStateMenu.class));
  }

  private static void onLayerSelected(
      EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((TextDesignOptionToolPanel) execData).updateLayerSelection();
  }

  /**
   * Only unstable TOOL_STACK_CHANGED events schedule toolStackInitCall. The cast still runs first,
   * so a wrong execData type fails either way.
   */
  private static void onToolStackChanged(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    final TextDesignOptionToolPanel panel = (TextDesignOptionToolPanel) execData;
    if (isStable) {
      return;
    }
    editorContext.schedule(30, panel, toolStackInitCall);
  }

  /**
   * Each branch uses its own threading. Touch-end scheduling and updateStyle run directly on the
   * calling thread, while history, layer and tool-stack work is posted to the main thread.
   */
  private static void onTextStateChanged(
      final EditorContext editorContext,
      final Object execData,
      boolean isStable) {

    final TextDesignOptionToolPanel panel = (TextDesignOptionToolPanel) execData;

    // Scheduled from the current thread, as onLayerTouchEnd does, whereas the tool-stack branch
    // below schedules from inside a main-thread task.
    if (editorContext.hasEvent("EditorShowState.LAYER_TOUCH_END")) {
      editorContext.schedule(30, panel, layerTouchEndCall);
    }

    // CONFIG and COLOR together still produce a single updateStyle call.
    if (editorContext.hasEvent("TextDesignLayerSettings.CONFIG")
        || editorContext.hasEvent("TextDesignLayerSettings.COLOR")) {
      panel.updateStyle();
    }

    if (editorContext.hasEvent("HistoryState.UNDO")
        || editorContext.hasEvent("HistoryState.REDO")
        || editorContext.hasEvent("HistoryState.HISTORY_CREATED")) {
      ThreadUtils.runOnMainThread(
          new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
              panel.updateHistoryState(editorContext.getStateModel(HistoryState.class));
            }
          });
    }

    // LAYER_LIST and SELECTED_LAYER share one task, because both handlers call
    // updateLayerSelection.
    if (editorContext.hasEvent("LayerListSettings.LAYER_LIST")
        || editorContext.hasEvent("LayerListSettings.SELECTED_LAYER")) {
      ThreadUtils.runOnMainThread(
          new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
              panel.updateLayerSelection();
            }
          });
    }

    // This path has no isStable check, unlike onToolStackChanged.
    if (editorContext.hasEvent("UiStateMenu.TOOL_STACK_CHANGED")) {
      ThreadUtils.runOnMainThread(
          new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
              editorContext.schedule(30, panel, toolStackInitCall);
            }
          });
    }
  }

  /**
   * Unlike the other two synchrony handlers, this one defers its work through schedule instead of
   * touching the panel directly.
   */
  private static void onLayerTouchEnd(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    final TextDesignOptionToolPanel panel = (TextDesignOptionToolPanel) execData;
    editorContext.schedule(30, panel, layerTouchEndCall);
  }

  private static void onColorChanged(
      EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((TextDesignOptionToolPanel) execData).updateStyle();
  }

  private static void onConfigChanged(
      EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((TextDesignOptionToolPanel) execData).updateStyle();
  }

  /**
   * Delegates to the panel's handler of the same name.
   */
  private static void onLayerDoubleTapped(
      EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((TextDesignOptionToolPanel) execData).onLayerDoubleTapped();
  }

  private static void onHistoryCreated(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((TextDesignOptionToolPanel) execData).updateHistoryState(
        editorContext.getStateModel(HistoryState.class));
  }

  private static void onRedo(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((TextDesignOptionToolPanel) execData).updateHistoryState(
        editorContext.getStateModel(HistoryState.class));
  }

  private static void onUndo(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((TextDesignOptionToolPanel) execData).updateHistoryState(
        editorContext.getStateModel(HistoryState.class));
  }

  @Override
  @NonNull
  public EventCall getInitCall() {
    return initCall;
  }

  @Override
  @NonNull
  public Map<String, EventCall> getMainThreadCalls() {
    return mainThreadCalls;
  }

  @Override
  @NonNull
  public Map<String, EventCall> getSynchronyCalls() {
    // Returns the shared static map, not a copy.
    return synchronyCalls;
  }

  @Override
  @NonNull
  public Map<String, EventCall> getWorkerThreadCalls() {
    return workerThreadCalls;
  }
}
