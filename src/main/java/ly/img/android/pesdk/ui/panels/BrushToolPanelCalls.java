/*
 * Maps editor event names to BrushToolPanel handlers, split into three tables by thread plus one
 * init call, and returns them through the CallRegistry getters. Each table entry takes the editor
 * context, the subscriber, which it casts to BrushToolPanel, and an isStateChange flag that no
 * brush handler reads. The init call checks which of the same events the context already holds and
 * replays them, sending main-thread work through the Brush*Runnable tasks. The tables are static,
 * so every instance shares them, and they are filled once by the static initializers below.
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

public class BrushToolPanelCalls implements CallRegistry {

    /**
     * Deferred action for a layer touch end. It reads UiStateMenu only when the scheduled call
     * finally runs, not when the event arrives.
     */
    private static final EditorContext.Action menuStateCall =
            (editorContext, subscriber) ->
                    ((BrushToolPanel) subscriber).onLayerTouchEnd(editorContext.getStateModel(UiStateMenu.class));

    /**
     * Filled in place by the static block below, unlike the other two tables, which are assigned
     * in their own blocks.
     */
    private static final TreeMap<String, EventCall> synchronyCalls = new TreeMap<>();
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;
    private static EventCall initCall;

    static {
        // The touch end is not handled at once but passed to scheduleCall with 30, and the init
        // call does the same, so both paths defer it the same way.
        synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (editorContext, subscriber, isStateChange) -> {
            editorContext.scheduleCall(30, (BrushToolPanel) subscriber, menuStateCall);
        });
    }

    static {
        // Three history keys and two layer keys share identical bodies, so each handler runs once
        // per matching event name.
        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("BrushSettings.COLOR", (editorContext, subscriber, isStateChange) -> {
            ((BrushToolPanel) subscriber).onColorChanged();
        });
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (editorContext, subscriber, isStateChange) -> {
            ((BrushToolPanel) subscriber).onHistoryChanged(editorContext.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.REDO", (editorContext, subscriber, isStateChange) -> {
            ((BrushToolPanel) subscriber).onHistoryChanged(editorContext.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.UNDO", (editorContext, subscriber, isStateChange) -> {
            ((BrushToolPanel) subscriber).onHistoryChanged(editorContext.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (editorContext, subscriber, isStateChange) -> {
            ((BrushToolPanel) subscriber).onLayerListChanged();
        });
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (editorContext, subscriber, isStateChange) -> {
            ((BrushToolPanel) subscriber).onLayerListChanged();
        });
    }

    static {
        // Stays empty: the brush panel has no worker-thread handlers, and the getter returns this
        // empty map rather than null.
        workerThreadCalls = new TreeMap<>();
    }

    static {
        // Replays stored events in a fixed order, layers, history, touch end, color; the three
        // history events produce at most one HistoryRunnable, because they are tested with one
        // combined condition.
        initCall = (editorContext, subscriber, isStateChange) -> {
            BrushToolPanel subInstance = (BrushToolPanel) subscriber;
            if (editorContext.hasEvent("LayerListSettings.LAYER_LIST") ||
                    editorContext.hasEvent("LayerListSettings.SELECTED_LAYER")) {
                ThreadUtils.runOnMainThread(new BrushPanelLayerRunnable(subInstance));
            }
            if (editorContext.hasEvent("HistoryState.UNDO") ||
                    editorContext.hasEvent("HistoryState.REDO") ||
                    editorContext.hasEvent("HistoryState.HISTORY_CREATED")) {
                ThreadUtils.runOnMainThread(new BrushPanelHistoryRunnable(subInstance, editorContext));
            }
            if (editorContext.hasEvent("EditorShowState.LAYER_TOUCH_END")) {
                // Goes through scheduleCall directly rather than a main-thread task, as in the
                // synchronous path.
                editorContext.scheduleCall(30, subInstance, menuStateCall);
            }
            if (editorContext.hasEvent("BrushSettings.COLOR")) {
                ThreadUtils.runOnMainThread(new BrushPanelColorRunnable(subInstance));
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
