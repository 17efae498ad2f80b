/*
 * Maps editor event names to handlers on a FrameOptionToolPanel and hands them out through the
 * CallRegistry getters. Each lambda receives the context, the registered panel as ref and a change
 * flag, and casts ref to the panel. History events refresh the history view, and undo and redo
 * also resync the panel. Layer list events and the frame config each trigger a panel update, and
 * tool stack changes are deferred through context.post. The init call replays, on the main thread,
 * whichever of these events the context already reports via hasEvent, using one small task class
 * per group.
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

public class FrameOptionCalls implements CallRegistry {

  /**
   * Package-visible so FrameOptionToolStackTask can post the same action. It reads UiStateMenu
   * from the context when the action runs, not when it is posted.
   */
  static final EditorContext.Action layerTouchEndCall =
      (context, ref) -> ((FrameOptionToolPanel) ref).onToolStackChanged(context.getStateModel(UiStateMenu.class));

  /**
   * Static maps shared by every instance and returned as they are by the getters. TreeMap keeps
   * the keys in sorted string order. The synchrony and worker maps stay empty here.
   */
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;
  static {
    synchronyCalls = new TreeMap<>();

    mainThreadCalls = new TreeMap<>();
    mainThreadCalls.put(
      "FrameSettings.FRAME_CONFIG",
        (context, ref, change) -> ((FrameOptionToolPanel) ref).refresh()
    );
    mainThreadCalls.put(
      "HistoryState.HISTORY_CREATED",
        (context, ref, change) -> ((FrameOptionToolPanel) ref).onHistoryChanged(context.getStateModel(HistoryState.class))
    );
    mainThreadCalls.put(
      "HistoryState.REDO",
        (context, ref, change) -> {
          FrameOptionToolPanel ep = (FrameOptionToolPanel) ref;
          ep.onHistoryChanged(context.getStateModel(HistoryState.class));
          // Undo and redo also call updateAfterUndoRedo after the history view is refreshed; a
          // newly created history entry does not.
          ep.updateAfterUndoRedo();
        }
    );
    mainThreadCalls.put(
      "HistoryState.UNDO",
        (context, ref, change) -> {
          FrameOptionToolPanel ep = (FrameOptionToolPanel) ref;
          ep.onHistoryChanged(context.getStateModel(HistoryState.class));
          ep.updateAfterUndoRedo();
        }
    );
    mainThreadCalls.put(
      "LayerListSettings.LAYER_LIST",
        (context, ref, change) -> ((FrameOptionToolPanel) ref).onLayerListChanged()
    );
    mainThreadCalls.put(
      "LayerListSettings.SELECTED_LAYER",
        (context, ref, change) -> ((FrameOptionToolPanel) ref).onLayerListChanged()
    );
    mainThreadCalls.put(
      "UiStateMenu.TOOL_STACK_CHANGED",
        (context, ref, change) -> {
          // Only a false change flag posts the tool stack update; a true flag does nothing.
          if (!change) {
            context.post(
              30,
              (FrameOptionToolPanel) ref,
              layerTouchEndCall
            );
          }
        }
    );

    workerThreadCalls = new TreeMap<>();

    initCall = (context, ref, change) -> {
      FrameOptionToolPanel editorOptionToolPanel = (FrameOptionToolPanel) ref;
      // The three history events share one task, so a single onHistoryChanged call covers any of
      // them.
      if (context.hasEvent("HistoryState.UNDO") ||
          context.hasEvent("HistoryState.REDO") ||
          context.hasEvent("HistoryState.HISTORY_CREATED")) {
        ThreadUtils.runOnMainThread(new FrameOptionHistoryTask(editorOptionToolPanel,context));
      }
      if (context.hasEvent("LayerListSettings.LAYER_LIST") ||
          context.hasEvent("LayerListSettings.SELECTED_LAYER")) {
        ThreadUtils.runOnMainThread(new FrameOptionLayerListTask(editorOptionToolPanel));
      }
      if (context.hasEvent("FrameSettings.FRAME_CONFIG")) {
        ThreadUtils.runOnMainThread(new FrameOptionRefreshTask(editorOptionToolPanel));
      }
      if (context.hasEvent("UiStateMenu.TOOL_STACK_CHANGED")) {
        ThreadUtils.runOnMainThread(new FrameOptionToolStackTask(context, editorOptionToolPanel));
      }
    };
  }
  @NonNull
  @Override
  public Map<String, EventCall> getSynchronyCalls() {
    return synchronyCalls;
  }

  @NonNull
  @Override
  public Map<String, EventCall> getMainThreadCalls() {
    return mainThreadCalls;
  }

  @NonNull
  @Override
  public Map<String, EventCall> getWorkerThreadCalls() {
    return workerThreadCalls;
  }

  @NonNull
  @Override
  public EventCall getInitCall() {
    return initCall;
  }
}
