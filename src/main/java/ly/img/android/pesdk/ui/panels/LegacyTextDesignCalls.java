/*
 * Routes editor events to LegacyTextDesignOptionToolPanel, in synchronous and main-thread tables
 * plus an init call that replays events the context already holds. Touch end and tool stack
 * changes are deferred through scheduleCall with 30 using two stored actions. Config changes call
 * setSelection directly. History and layer events go to the panel's onHistoryChanged and
 * onLayerListChanged. The worker-thread table stays empty, and all tables are static and shared by
 * every instance.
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

public class LegacyTextDesignCalls implements CallRegistry {

    /**
     * Deferred touch end handler; it fetches UiStateMenu only when the scheduled call runs.
     */
    private static final EditorContext.Action touchEndCall =
            (editorContext, subscriber) ->
                    ((LegacyTextDesignOptionToolPanel) subscriber).onLayerTouchEnd(editorContext.getStateModel(UiStateMenu.class));
    /**
     * Package-private rather than private because LegacyTextDesignSelectionRunnable passes it to
     * scheduleCall from outside this class.
     */
    static final EditorContext.Action stackChangedCall =
            (editorContext, subscriber) ->
                    ((LegacyTextDesignOptionToolPanel) subscriber).onToolStackChanged(editorContext.getStateModel(UiStateMenu.class));

    private static final TreeMap<String, EventCall> synchronyCalls = new TreeMap<>();
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;
    private static EventCall initCall;

    static {
        // The touch end is deferred, not handled inline; the init call schedules it the same way.
        synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (editorContext, subscriber, isStateChange) -> {
            LegacyTextDesignOptionToolPanel subInstance = (LegacyTextDesignOptionToolPanel) subscriber;
            editorContext.scheduleCall(30, subInstance, touchEndCall);
        });
        // The config change updates the selection synchronously, with no thread hop and no delay.
        synchronyCalls.put("TextDesignLayerSettings.CONFIG", (editorContext, subscriber, isStateChange) -> {
            LegacyTextDesignOptionToolPanel subInstance = (LegacyTextDesignOptionToolPanel) subscriber;
            subInstance.setSelection();
        });
    }

    static {
        mainThreadCalls = new TreeMap<>();
        // A double tap is handled only when this main-thread table delivers it; the init call does
        // not replay it.
        mainThreadCalls.put("EditorShowState.LAYER_DOUBLE_TAPPED", (editorContext, subscriber, isStateChange) -> {
            LegacyTextDesignOptionToolPanel subInstance = (LegacyTextDesignOptionToolPanel) subscriber;
            subInstance.onLayerDoubleTapped();
        });
        // The three history keys share one body, which fetches the current HistoryState each time.
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (editorContext, subscriber, isStateChange) -> {
            ((LegacyTextDesignOptionToolPanel) subscriber).onHistoryChanged(editorContext.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.REDO", (editorContext, subscriber, isStateChange) -> {
            ((LegacyTextDesignOptionToolPanel) subscriber).onHistoryChanged(editorContext.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.UNDO", (editorContext, subscriber, isStateChange) -> {
            ((LegacyTextDesignOptionToolPanel) subscriber).onHistoryChanged(editorContext.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (editorContext, subscriber, isStateChange) -> {
            ((LegacyTextDesignOptionToolPanel) subscriber).onLayerListChanged();
        });
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (editorContext, subscriber, isStateChange) -> {
            ((LegacyTextDesignOptionToolPanel) subscriber).onLayerListChanged();
        });
        // When isStateChange is true the handler returns without doing anything, so only
        // deliveries with the flag false schedule stackChangedCall.
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (editorContext, subscriber, isStateChange) -> {
            LegacyTextDesignOptionToolPanel subInstance = (LegacyTextDesignOptionToolPanel) subscriber;
            if (isStateChange) {
                return;
            }
            editorContext.scheduleCall(30, subInstance, stackChangedCall);
        });
    }

    static {
        workerThreadCalls = new TreeMap<>();
    }

    static {
        // The replay order is touch end, config, history, layers, tool stack. Only history, layers
        // and tool stack go through main-thread tasks; touch end is scheduled, and setSelection
        // runs on whatever thread executes the init call.
        initCall = (editorContext, subscriber, isStateChange) -> {
            LegacyTextDesignOptionToolPanel subInstance = (LegacyTextDesignOptionToolPanel) subscriber;
            if (editorContext.hasEvent("EditorShowState.LAYER_TOUCH_END")) {
                editorContext.scheduleCall(30, subInstance, touchEndCall);
            }
            if (editorContext.hasEvent("TextDesignLayerSettings.CONFIG")) {
                subInstance.setSelection();
            }
            if (editorContext.hasEvent("HistoryState.UNDO") ||
                    editorContext.hasEvent("HistoryState.REDO") ||
                    editorContext.hasEvent("HistoryState.HISTORY_CREATED")) {
                ThreadUtils.runOnMainThread(new LegacyTextDesignHistoryRunnable(subInstance, editorContext));
            }
            if (editorContext.hasEvent("LayerListSettings.LAYER_LIST") ||
                    editorContext.hasEvent("LayerListSettings.SELECTED_LAYER")) {
                ThreadUtils.runOnMainThread(new LegacyTextDesignLayerRunnable(subInstance));
            }
            // This path does not read isStateChange; if the event is present, a selection task is
            // queued, and it schedules stackChangedCall when it runs.
            if (editorContext.hasEvent("UiStateMenu.TOOL_STACK_CHANGED")) {
                ThreadUtils.runOnMainThread(new LegacyTextDesignSelectionRunnable(editorContext, subInstance));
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
