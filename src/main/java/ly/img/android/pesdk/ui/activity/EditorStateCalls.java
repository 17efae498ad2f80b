/*
 * Maps editor event names to handlers on the editor activity, grouped by map: the save click in
 * the synchrony map, load, layout, orientation and menu events in the main-thread map, and nothing
 * in the worker map. Every handler casts the target object to EditorActivity and calls one of its
 * methods. The init call replays some of these events that the editor context already holds. It
 * posts the main-thread ones as small task objects through ThreadUtils.runOnMainThread, while the
 * save click runs prepareExport directly.
 */
package ly.img.android.pesdk.ui.activity;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * All EventCalls for the class {@link ly.img.android.pesdk.ui.activity.EditorActivity} are here
 */
public class EditorStateCalls implements CallRegistry {

    /**
     * All four fields are static, so every registry instance shares the same maps and init call.
     */
    private static final TreeMap<String, EventCall> synchronyCalls;
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;
    private static EventCall initCall;

    static {
        // Calls run in your Thread

        synchronyCalls = new TreeMap<>();
        // This is the one synchrony entry; the init call also calls prepareExport directly instead
        // of posting it as a task.
        synchronyCalls.put("UiStateMenu.SAVE_CLICKED", (editorContext, object, isInitEvent) -> {
            EditorActivity editorActivity = (EditorActivity) object;
            editorActivity.prepareExport();
        });


        // Calls run on Main Thread

        mainThreadCalls = new TreeMap<>();

        // Starting an export in the background closes the editor.
        mainThreadCalls.put("EditorSaveState.EXPORT_START_IN_BACKGROUND", (editorContext, object, isInitEvent) -> {
            EditorActivity editorActivity = (EditorActivity) object;
            editorActivity.finishEditor();
        });

        // Both this event and LEAVE_TOOL lead to showNextTool.
        mainThreadCalls.put("EditorShowState.IMAGE_RECT", (editorContext, object, isInitEvent) -> {
            EditorActivity editorActivity = (EditorActivity) object;
            editorActivity.showNextTool();
        });

        // After an image was loaded
        mainThreadCalls.put("LoadState.IS_READY", (editorContext, object, isInitEvent) -> {
            EditorActivity editorActivity = (EditorActivity) object;
            editorActivity.onSourceInfoReady();
        });


        // Broken and unsupported sources share the same dialog handler.
        mainThreadCalls.put("LoadState.SOURCE_IS_BROKEN", (editorContext, object, isInitEvent) -> {
            EditorActivity editorActivity = (EditorActivity) object;
            // Handle source error
            editorActivity.showLoadingErrorDialogIfNecessary();
        });

        mainThreadCalls.put("LoadState.SOURCE_IS_UNSUPPORTED", (editorContext, object, isInitEvent) -> {
            EditorActivity editorActivity = (EditorActivity) object;
            // Handle source error
            editorActivity.showLoadingErrorDialogIfNecessary();
        });

        // Set orientation changes
        mainThreadCalls.put("UIConfigScreenOrientation.ORIENTATION_MODE_CHANGE", (editorContext, object, isInitEvent) -> {
            EditorActivity editorActivity = (EditorActivity) object;
            editorActivity.applyScreenOrientation();
        });

        // Accept locks the menu and cancel unlocks it; the two stay paired through these entries.
        mainThreadCalls.put("UiStateMenu.ACCEPT_CLICKED", (editorContext, object, isInitEvent) -> {
            EditorActivity editorActivity = (EditorActivity) object;
            editorActivity.lockMenu();
        });

        mainThreadCalls.put("UiStateMenu.CANCEL_CLICKED", (editorContext, object, isInitEvent) -> {
            EditorActivity editorActivity = (EditorActivity) object;
            editorActivity.unlockMenu();
        });

        mainThreadCalls.put("UiStateMenu.CLOSE_CLICKED", (editorContext, object, isInitEvent) -> {
            EditorActivity editorActivity = (EditorActivity) object;
            editorActivity.onCloseClicked();
        });

        // Clears the layer selection, passing the LayerListSettings model taken from the
        // dispatching editor context.
        mainThreadCalls.put("UiStateMenu.ENTER_GROUND", (editorContext, object, isInitEvent) -> {
            EditorActivity editorActivity = (EditorActivity) object;

            editorActivity.clearLayerSelection(editorContext.getStateModel(LayerListSettings.class));
        });

        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", (editorContext, object, isInitEvent) -> {
            EditorActivity editorActivity = (EditorActivity) object;

            editorActivity.showNextTool();
        });

        workerThreadCalls = new TreeMap<>();

        // Init call
        initCall = (editorContext, object, isInitEvent) -> {
            // Only the load, show-state, leave-tool, export and save events are replayed here;
            // orientation changes and the accept, cancel, close and enter-ground clicks have no
            // init counterpart.
            EditorActivity editorActivity = (EditorActivity) object;

            // Either load failure posts a single dialog task, even if the context holds both
            // events.
            if (editorContext.hasEvent("LoadState.SOURCE_IS_BROKEN")
                || editorContext.hasEvent("LoadState.SOURCE_IS_UNSUPPORTED")) {
                ThreadUtils.runOnMainThread(new LoadingErrorDialogTask(
                    editorActivity));
            }

            if (editorContext.hasEvent("LoadState.IS_READY")) {
                ThreadUtils.runOnMainThread(new SourceInfoReadyTask(
                    editorActivity));
            }

            // One task covers both events, so a context holding both still posts showNextTool only
            // once.
            if (editorContext.hasEvent("EditorShowState.IMAGE_RECT")
                || editorContext.hasEvent("UiStateMenu.LEAVE_TOOL")) {
                ThreadUtils.runOnMainThread(new LeaveToolTask(
                    editorActivity));
            }

            if (editorContext.hasEvent("EditorSaveState.EXPORT_START_IN_BACKGROUND")) {
                ThreadUtils.runOnMainThread(new ExportInBackgroundTask(
                    editorActivity));
            }

            // Not posted: prepareExport runs on the thread that runs the init call.
            if (editorContext.hasEvent("UiStateMenu.SAVE_CLICKED")) {
                editorActivity.prepareExport();
            }
        };
    }

    @Override
    @NonNull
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
