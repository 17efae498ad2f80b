/*
 * Routes editor event names to static handlers that update a StickerOptionToolPanel. The static
 * block fills two shared maps, one for synchronous calls and one for main-thread calls, and the
 * registry getters hand those maps out. The init call, applyStateChanges, checks which events the
 * context already holds and posts the matching Refresh tasks to the main thread. Menu-state
 * changes go through a second path. Tool-stack events schedule menuStateBinder, and layer
 * touch-end or reselect events schedule menuStateUnbinder, each with a delay argument of 30. Every
 * handler casts its Object argument to StickerOptionToolPanel, so registering any other target
 * type throws a ClassCastException.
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

public class StickerPanelCallbacks implements CallRegistry {
    /**
     * Package-visible so ToolStackRefresh can schedule the same binder that onToolStackChanged
     * uses.
     */
    static final EditorContext.Action menuStateBinder =
            StickerPanelCallbacks::bindMenuState;

    private static final EditorContext.Action menuStateUnbinder =
            StickerPanelCallbacks::unbindMenuState;

    /**
     * Event name to handler for the two touch and reselect events. The map is keyed by the same
     * strings that applyStateChanges checks with hasEvent.
     */
    private static final TreeMap<String, CallRegistry.EventCall> synchronyCalls =
            new TreeMap<>();

    /**
     * No entry is ever put here, so getWorkerThreadCalls always returns an empty map.
     */
    private static final TreeMap<String, CallRegistry.EventCall> workerThreadCalls = new TreeMap<>();

    private static final TreeMap<String, CallRegistry.EventCall> mainThreadCalls =
            new TreeMap<>();

    /**
     * Replays events the context already holds when the panel is registered, using
     * applyStateChanges.
     */
    private static CallRegistry.EventCall initCall =
            StickerPanelCallbacks::applyStateChanges;

    @Override
    @NonNull
    public CallRegistry.EventCall getInitCall() {
        return initCall;
    }

    @Override
    @NonNull
    public Map<String, CallRegistry.EventCall> getMainThreadCalls() {
        // Returns the shared static map itself rather than a copy, so a change made through one
        // instance is seen by every instance.
        return mainThreadCalls;
    }

    @Override
    @NonNull
    public Map<String, CallRegistry.EventCall> getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    @NonNull
    public Map<String, CallRegistry.EventCall> getWorkerThreadCalls() {
        return workerThreadCalls;
    }


    static {
        // Keys must match the event strings tested in applyStateChanges. Renaming one here without
        // changing the matching hasEvent check leaves the init path and the live path out of step.
        synchronyCalls.put(
                "EditorShowState.LAYER_TOUCH_END", StickerPanelCallbacks::onLayerTouchEnd);

        synchronyCalls.put(
                "LayerListSettings.RESELECTED_LAYER", StickerPanelCallbacks::onReselectedLayer);


        mainThreadCalls.put(
                "HistoryState.HISTORY_CREATED", StickerPanelCallbacks::onHistoryCreated);
        mainThreadCalls.put(
                "HistoryState.REDO", StickerPanelCallbacks::onRedo);
        mainThreadCalls.put(
                "HistoryState.UNDO", StickerPanelCallbacks::onUndo);
        mainThreadCalls.put(
                "ImageStickerLayerSettings.BG_REMOVAL_SUPPORTED", StickerPanelCallbacks::onBgRemovalSupported);
        mainThreadCalls.put(
                "ImageStickerLayerSettings.BG_REMOVAL_UNSUPPORTED", StickerPanelCallbacks::onBgRemovalUnsupported);
        mainThreadCalls.put(
                "ImageStickerLayerSettings.CONFIG", StickerPanelCallbacks::onConfigChanged);
        mainThreadCalls.put(
                "ImageStickerLayerSettings.REMOVE_BACKGROUND", StickerPanelCallbacks::onRemoveBackground);
        mainThreadCalls.put(
                "ImageStickerLayerSettings.SpriteLayer.COLORIZE_COLOR", StickerPanelCallbacks::onColorizeColorChanged);
        mainThreadCalls.put(
                "ImageStickerLayerSettings.SpriteLayer.SOLID_COLOR", StickerPanelCallbacks::onSolidColorChanged);
        mainThreadCalls.put(
                "LayerListSettings.LAYER_LIST", StickerPanelCallbacks::onLayerListChanged);
        mainThreadCalls.put(
                "LayerListSettings.SELECTED_LAYER", StickerPanelCallbacks::onSelectedLayerChanged);
        mainThreadCalls.put(
                "UiStateMenu.TOOL_STACK_CHANGED", StickerPanelCallbacks::onToolStackChanged);
    }

    /**
     * Each hasEvent branch posts the Refresh task that reproduces the live handler for those
     * events, and the branches run in a fixed order. For example, an UNDO event sets off both the
     * history branch and the undo/redo branch. That posts HistoryStateRefresh and then
     * UndoRedoRefresh, which together match onUndo's two calls. The applyFromParent flag is not
     * read.
     */
    private static void applyStateChanges(
            EditorContext editorContext, Object o, boolean applyFromParent) {
        final StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;

        if (editorContext.hasEvent("ImageStickerLayerSettings.BG_REMOVAL_SUPPORTED")
                || editorContext.hasEvent("ImageStickerLayerSettings.BG_REMOVAL_UNSUPPORTED")) {
            ThreadUtils.runOnMainThread(new BgRemovalRefresh(stickerOptionToolPanel));
        }
        if (editorContext.hasEvent("ImageStickerLayerSettings.REMOVE_BACKGROUND")) {
            ThreadUtils.runOnMainThread(new RemoveBackgroundRefresh(stickerOptionToolPanel));
        }
        if (editorContext.hasEvent("HistoryState.UNDO")
                || editorContext.hasEvent("HistoryState.REDO")
                || editorContext.hasEvent("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new HistoryStateRefresh(stickerOptionToolPanel, editorContext));
        }
        if (editorContext.hasEvent("LayerListSettings.LAYER_LIST")
                || editorContext.hasEvent("LayerListSettings.SELECTED_LAYER")) {
            ThreadUtils.runOnMainThread(new LayerListRefresh(stickerOptionToolPanel));
        }
        // The refresh task schedules the binder from the main thread, so it has the same effect as
        // onToolStackChanged.
        if (editorContext.hasEvent("UiStateMenu.TOOL_STACK_CHANGED")) {
            ThreadUtils.runOnMainThread(new ToolStackRefresh(editorContext, stickerOptionToolPanel));
        }
        if (editorContext.hasEvent("HistoryState.REDO") || editorContext.hasEvent("HistoryState.UNDO")) {
            ThreadUtils.runOnMainThread(new UndoRedoRefresh(stickerOptionToolPanel));
        }
        if (editorContext.hasEvent("ImageStickerLayerSettings.CONFIG")) {
            ThreadUtils.runOnMainThread(new ConfigRefresh(stickerOptionToolPanel));
        }
        if (editorContext.hasEvent("ImageStickerLayerSettings.SpriteLayer.COLORIZE_COLOR")
                || editorContext.hasEvent("ImageStickerLayerSettings.SpriteLayer.SOLID_COLOR")) {
            ThreadUtils.runOnMainThread(new ColorRefresh(stickerOptionToolPanel));
        }
        // Unlike the other branches, this one schedules the unbinder directly instead of posting a
        // task, just as the two synchronous handlers do.
        if (editorContext.hasEvent("EditorShowState.LAYER_TOUCH_END")
                || editorContext.hasEvent("LayerListSettings.RESELECTED_LAYER")) {
            editorContext.scheduleCall(30, stickerOptionToolPanel, menuStateUnbinder);
        }
    }

    private static void onLayerTouchEnd(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        // The unbinder is not run here at once. It is handed to scheduleCall with a delay argument
        // of 30.
        editorContext.scheduleCall(30, stickerOptionToolPanel, menuStateUnbinder);
    }

    private static void onReselectedLayer(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        editorContext.scheduleCall(30, stickerOptionToolPanel, menuStateUnbinder);
    }

    private static void onHistoryCreated(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        HistoryState historyState = editorContext.getStateModel(HistoryState.class);
        stickerOptionToolPanel.updateQuickOptionsForHistory(historyState);
    }

    /**
     * The quick options are updated from the current history before the seek-bar animation starts.
     * onUndo uses the same order.
     */
    private static void onRedo(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        HistoryState historyState = editorContext.getStateModel(HistoryState.class);
        stickerOptionToolPanel.updateQuickOptionsForHistory(historyState);
        stickerOptionToolPanel.animateSeekBar();
    }

    private static void onUndo(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        HistoryState historyState = editorContext.getStateModel(HistoryState.class);
        stickerOptionToolPanel.updateQuickOptionsForHistory(historyState);
        stickerOptionToolPanel.animateSeekBar();
    }

    /**
     * Supported and unsupported both lead to the same toggleBackgroundRemoval call, so nothing
     * tells the panel which of the two events fired.
     */
    private static void onBgRemovalSupported(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        stickerOptionToolPanel.toggleBackgroundRemoval();
    }

    private static void onBgRemovalUnsupported(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        stickerOptionToolPanel.toggleBackgroundRemoval();
    }

    private static void onConfigChanged(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        stickerOptionToolPanel.reloadOptions();
    }

    /**
     * Takes the two-argument Action shape rather than EventCall. It reads the current UiStateMenu
     * and passes it to the panel to update the quick list's visibility.
     */
    private static void bindMenuState(EditorContext editorContext, Object o) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        final UiStateMenu menuState = editorContext.getStateModel(UiStateMenu.class);
        stickerOptionToolPanel.updateQuickListVisibility(menuState);
    }

    /**
     * Reads the current UiStateMenu and lets the panel save only if that menu matches, which is
     * decided by saveIfMenuMatches.
     */
    private static void unbindMenuState(EditorContext editorContext, Object o) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        final UiStateMenu menuState = editorContext.getStateModel(UiStateMenu.class);
        stickerOptionToolPanel.saveIfMenuMatches(menuState);
    }

    private static void onRemoveBackground(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        stickerOptionToolPanel.updateBackgroundRemovalOption();
    }

    private static void onColorizeColorChanged(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        stickerOptionToolPanel.updateColorOptions();
    }

    private static void onSolidColorChanged(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        stickerOptionToolPanel.updateColorOptions();
    }

    private static void onLayerListChanged(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        stickerOptionToolPanel.updateQuickOptionsForLayers();
    }

    private static void onSelectedLayerChanged(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        stickerOptionToolPanel.updateQuickOptionsForLayers();
    }

    /**
     * The binder is only scheduled with a delay argument of 30, not called here.
     */
    private static void onToolStackChanged(EditorContext editorContext, Object o, boolean b) {
        StickerOptionToolPanel stickerOptionToolPanel = (StickerOptionToolPanel) o;
        editorContext.scheduleCall(30, stickerOptionToolPanel, menuStateBinder);
    }
}
