/*
 * Keeps a MenuToolPanel in step with editor events through ten main-thread handlers. Most of them
 * ask the panel to recompute its toggle states, while background-removal support switches
 * filtering on or off. Tool-stack changes do not update visibility at once: they pass
 * toolStackInitCall to EditorContext.schedule with the panel as its data, and that action later
 * reads UiStateMenu. The init call makes the same decisions by querying the context for each event
 * and posting the work to the main thread.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Registry to bind the {@link MenuToolPanel} to its UI-State.
 */
public class MenuPanelCalls implements CallRegistry {
  /**
   * Package-visible rather than private. It expects the panel as execData, as passed to schedule
   * in this class.
   */
  static final EditorContext.Action toolStackInitCall =
      (editorContext, execData) -> initToolStack(editorContext, execData);
  private static final TreeMap<String, EventCall> synchronyCalls = new TreeMap<>();
  private static final TreeMap<String, EventCall> mainThreadCalls = new TreeMap<>();
  private static final TreeMap<String, EventCall> workerThreadCalls = new TreeMap<>();
  /**
   * Covers every event this registry handles in one call, through onStateChanged.
   */
  private static EventCall initCall = (editorContext, execData, isStable) ->
      onStateChanged(editorContext, execData, isStable);

  static {
    mainThreadCalls.put(
        "BackgroundRemovalSettings.REMOVE_BACKGROUND",
        (editorContext, execData, isStable) -> {
          onRemoveBackground(editorContext, execData, isStable);
        });
    mainThreadCalls.put(
        "BackgroundRemovalState.IS_SUPPORTED",
        (editorContext, execData, isStable) -> {
          onBackgroundSupported(editorContext, execData, isStable);
        });
    mainThreadCalls.put(
        "BackgroundRemovalState.IS_UNSUPPORTED",
        (editorContext, execData, isStable) -> {
          onBackgroundUnsupported(editorContext, execData, isStable);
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
        "TrimSettings.MUTE_STATE",
        (editorContext, execData, isStable) -> {
          onMuteStateChanged(editorContext, execData, isStable);
        });
    mainThreadCalls.put(
        "UiStateMenu.TOOL_STACK_CHANGED",
        (editorContext, execData, isStable) -> {
          onToolStackChanged(editorContext, execData, isStable);
        });
    mainThreadCalls.put(
        "VideoState.VIDEO_START",
        (editorContext, execData, isStable) -> {
          onVideoStart(editorContext, execData, isStable);
        });
    mainThreadCalls.put(
        "VideoState.VIDEO_STOP",
        (editorContext, execData, isStable) -> {
          onVideoStop(editorContext, execData, isStable);
        });
  }

  /**
   * UiStateMenu is read when the scheduled action runs, so visibility reflects the tool stack at
   * that moment rather than at scheduling time.
   */
  private static void initToolStack(final EditorContext editorContext, final Object execData) {
    ((MenuToolPanel) execData).updateVisibility(editorContext.getStateModel(UiStateMenu.class));
  }

  private static void onRemoveBackground(
      EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((MenuToolPanel) execData).updateToggleStates();
  }

  private static void onVideoStop(
      EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((MenuToolPanel) execData).updateToggleStates();
  }

  /**
   * Each block is independent, so one call can post several tasks. For example, IS_SUPPORTED
   * together with UNDO posts enableFiltering and then updateToggleStates.
   */
  private static void onStateChanged(
      final EditorContext editorContext,
      final Object execData,
      boolean isStable) {

    final MenuToolPanel panel = (MenuToolPanel) execData;

    if (editorContext.hasEvent("BackgroundRemovalState.IS_SUPPORTED")) {
      ThreadUtils.runOnMainThread(
          new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
              panel.enableFiltering();
            }
          });
    }

    // Checked separately from IS_SUPPORTED, so if both events were present, both tasks would be
    // posted, enable before disable.
    if (editorContext.hasEvent("BackgroundRemovalState.IS_UNSUPPORTED")) {
      ThreadUtils.runOnMainThread(
          new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
              panel.disableFiltering();
            }
          });
    }

    // This path has no isStable check, unlike onToolStackChanged. Here schedule is called from
    // inside a main-thread task.
    if (editorContext.hasEvent("UiStateMenu.TOOL_STACK_CHANGED")) {
      ThreadUtils.runOnMainThread(
          new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
              editorContext.schedule(30, panel, toolStackInitCall);
            }
          });
    }

    // Seven events share one refresh. However many of them are present, updateToggleStates is
    // posted at most once per call.
    if (editorContext.hasEvent("HistoryState.UNDO")
        || editorContext.hasEvent("HistoryState.REDO")
        || editorContext.hasEvent("HistoryState.HISTORY_CREATED")
        || editorContext.hasEvent("TrimSettings.MUTE_STATE")
        || editorContext.hasEvent("VideoState.VIDEO_START")
        || editorContext.hasEvent("VideoState.VIDEO_STOP")
        || editorContext.hasEvent("BackgroundRemovalSettings.REMOVE_BACKGROUND")) {
      ThreadUtils.runOnMainThread(
          new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
              panel.updateToggleStates();
            }
          });
    }
  }

  private static void onBackgroundSupported(
      EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((MenuToolPanel) execData).enableFiltering();
  }

  private static void onBackgroundUnsupported(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((MenuToolPanel) execData).disableFiltering();
  }

  private static void onHistoryCreated(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((MenuToolPanel) execData).updateToggleStates();
  }

  private static void onRedo(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((MenuToolPanel) execData).updateToggleStates();
  }

  private static void onUndo(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((MenuToolPanel) execData).updateToggleStates();
  }

  private static void onMuteStateChanged(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((MenuToolPanel) execData).updateToggleStates();
  }

  /**
   * Stable notifications return early, so only an unstable TOOL_STACK_CHANGED schedules a
   * visibility refresh. The cast runs before the check, so a wrong execData type fails even when
   * isStable is true.
   */
  private static void onToolStackChanged(
      final EditorContext editorContext,
      Object execData,
      boolean isStable) {
    final MenuToolPanel panel = (MenuToolPanel) execData;
    if (isStable) {
      return;
    }
    editorContext.schedule(30, panel, toolStackInitCall);
  }

  private static void onVideoStart(
      EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((MenuToolPanel) execData).updateToggleStates();
  }

  @Override
  @NonNull
  public EventCall getInitCall() {
    return initCall;
  }

  @Override
  @NonNull
  public Map<String, EventCall> getMainThreadCalls() {
    // Returns the same live static map to every instance, not a copy.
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
