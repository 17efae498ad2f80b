/*
 * Routes editor events to a TextOptionToolPanel through the CallRegistry getters. Layer touch end
 * and text config changes sit in the synchrony map. Double taps, history, layer list and tool
 * stack events sit in the main-thread map. Touch end and tool stack updates are not run directly;
 * they are posted through context.post with an action held in a static field. The init call
 * replays events the context already reports: synchrony ones inline, and main-thread ones through
 * one task class per group.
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

public class TextOptionCalls implements CallRegistry {
  /**
   * Private because only this class posts it. It reads UiStateMenu at the moment the action runs.
   */
  private static final EditorContext.Action touchEndCall =
      (context, ref) -> ((TextOptionToolPanel) ref).onLayerTouchEnd(context.getStateModel(UiStateMenu.class));

  /**
   * Package-visible so TextOptionToolStackTask can post the same action as the live handler.
   */
  static final EditorContext.Action toolStackCall =
      (context, ref) -> ((TextOptionToolPanel) ref).onToolStackChanged(context.getStateModel(UiStateMenu.class));

  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;

  static {
    synchronyCalls = new TreeMap<>();
    synchronyCalls.put(
        "EditorShowState.LAYER_TOUCH_END",
        (context, ref, change) ->
            context.post(30, (TextOptionToolPanel) ref, touchEndCall)
    );
    synchronyCalls.put(
        "TextLayerSettings.CONFIG",
        (context, ref, change) -> ((TextOptionToolPanel) ref).onTextConfigChanged()
    );

    mainThreadCalls = new TreeMap<>();
    mainThreadCalls.put(
        "EditorShowState.LAYER_DOUBLE_TAPPED",
        (context, ref, change) -> ((TextOptionToolPanel) ref).onLayerDoubleTapped()
    );
    mainThreadCalls.put(
        "HistoryState.HISTORY_CREATED",
        (context, ref, change) -> ((TextOptionToolPanel) ref).onHistoryChanged(context.getStateModel(HistoryState.class))
    );
    // Unlike the frame panel, undo and redo here only refresh the history view.
    mainThreadCalls.put(
        "HistoryState.REDO",
        (context, ref, change) -> ((TextOptionToolPanel) ref).onHistoryChanged(context.getStateModel(HistoryState.class))
    );
    mainThreadCalls.put(
        "HistoryState.UNDO",
        (context, ref, change) -> ((TextOptionToolPanel) ref).onHistoryChanged(context.getStateModel(HistoryState.class))
    );
    mainThreadCalls.put(
        "LayerListSettings.LAYER_LIST",
        (context, ref, change) -> ((TextOptionToolPanel) ref).onLayerListChanged()
    );
    mainThreadCalls.put(
        "LayerListSettings.SELECTED_LAYER",
        (context, ref, change) -> ((TextOptionToolPanel) ref).onLayerListChanged()
    );
    mainThreadCalls.put(
        "UiStateMenu.TOOL_STACK_CHANGED",
        (context, ref, change) ->
            context.post(30, (TextOptionToolPanel) ref, toolStackCall)
    );

    workerThreadCalls = new TreeMap<>();

    // Checks every registered key except LAYER_DOUBLE_TAPPED, so that event is not replayed here.
    initCall = (context, ref, change) -> {
      TextOptionToolPanel editorOptionToolPanel = (TextOptionToolPanel) ref;
      if (context.hasEvent("EditorShowState.LAYER_TOUCH_END")) {
        // Touch end and text config are handled on the calling thread, as in the synchrony map;
        // the remaining groups go through ThreadUtils.runOnMainThread.
        context.post(30, editorOptionToolPanel, touchEndCall);
      }
      if (context.hasEvent("TextLayerSettings.CONFIG")) {
        editorOptionToolPanel.onTextConfigChanged();
      }
      if (context.hasEvent("HistoryState.UNDO") ||
          context.hasEvent("HistoryState.REDO") ||
          context.hasEvent("HistoryState.HISTORY_CREATED")) {
        ThreadUtils.runOnMainThread(new TextOptionHistoryTask(editorOptionToolPanel,context));
      }
      if (context.hasEvent("LayerListSettings.LAYER_LIST") ||
          context.hasEvent("LayerListSettings.SELECTED_LAYER")) {
        ThreadUtils.runOnMainThread(new TextOptionLayerListTask(editorOptionToolPanel));
      }
      if (context.hasEvent("UiStateMenu.TOOL_STACK_CHANGED")) {
        ThreadUtils.runOnMainThread(new TextOptionToolStackTask(context, editorOptionToolPanel));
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
