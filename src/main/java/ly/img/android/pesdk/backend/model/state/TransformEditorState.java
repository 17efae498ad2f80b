/*
 * Routes transform and loading events to an EditorShowState instance across three maps. Revert
 * events, handled synchronously, post refreshAfterRevert through the context instead of calling it
 * directly. Flip and rotation, handled on the main thread, call applyTransformation with the
 * TransformSettings model. Size changes and source info, in the worker-thread map, call
 * updateImageSize with the LoadState model. The init call checks the context for each group of
 * events and repeats the matching step once per group, sending the transform step through a
 * TransformEditorTask. Every map, the revert action and the init call are static and shared by all
 * instances.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

public class TransformEditorState implements CallRegistry {
    /**
     * Reused by every revert; its instance argument is cast back to EditorShowState before
     * refreshAfterRevert is called.
     */
    private static final EditorContext.Action revertCall = (eventHandler, instance) -> {
        updateEditorShow(eventHandler, instance);
    };
    private static final TreeMap<String, EventCall> synchronyCalls;
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;


    static {
        synchronyCalls = new TreeMap<>();

        synchronyCalls.put("TransformSettings.STATE_REVERTED", (eventHandler, instance, forceUpdate) -> {
            applyRevert(eventHandler, instance, forceUpdate);
        });

        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("TransformSettings.HORIZONTAL_FLIP", (eventHandler, instance, forceUpdate) -> {
            applyHorizontalFlip(eventHandler, instance, forceUpdate);
        });
        mainThreadCalls.put("TransformSettings.ROTATION", (eventHandler, instance, forceUpdate) -> {
            applyRotation(eventHandler, instance, forceUpdate);
        });

        workerThreadCalls = new TreeMap<>();
        workerThreadCalls.put("EditorShowState.CHANGE_SIZE", (eventHandler, instance, forceUpdate) -> {
            applyChangeSize(eventHandler, instance, forceUpdate);
        });
        workerThreadCalls.put("LoadState.SOURCE_INFO", (eventHandler, instance, forceUpdate) -> {
            applySourceInfo(eventHandler, instance, forceUpdate);
        });
    }


    private static void updateEditorShow(EditorContext eventHandler, Object instance) {
        castInstance(instance).refreshAfterRevert();
    }

    private static void applyRevert(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        // The refresh is handed to post with 30 rather than run inside the synchronous
        // handler.
        eventHandler.post(30, castInstance(instance), revertCall);
    }

    private static void applyHorizontalFlip(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        // Flip and rotation share this body: both hand over the whole TransformSettings model, so
        // one call serves either change.
        TransformEditorState.castInstance(instance).applyTransformation(eventHandler.getStateModel(TransformSettings.class));
    }

    private static void applyRotation(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        TransformEditorState.castInstance(instance).applyTransformation(eventHandler.getStateModel(TransformSettings.class));
    }

    private static void applyChangeSize(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        // Size changes and source info both end here, and both read the LoadState model, not
        // EditorShowState.
        TransformEditorState.castInstance(instance).updateImageSize(eventHandler.getStateModel(LoadState.class));
    }

    private static void applySourceInfo(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        TransformEditorState.castInstance(instance).updateImageSize(eventHandler.getStateModel(LoadState.class));
    }

    private static void applyTransformAndEditor(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        EditorShowState self = TransformEditorState.castInstance(instance);
        if (eventHandler.hasEvent("TransformSettings.ROTATION") || eventHandler.hasEvent("TransformSettings.HORIZONTAL_FLIP")) {
            // Rotation and flip arriving together still queue only a single TransformEditorTask.
            ThreadUtils.runOnMainThread(new TransformEditorTask(self, eventHandler));
        }

        if (eventHandler.hasEvent("EditorShowState.CHANGE_SIZE") || eventHandler.hasEvent("LoadState.SOURCE_INFO")) {
            // Called directly on the thread running the init call, not through the worker-thread
            // map.
            TransformEditorState.applySourceInfo(eventHandler, self, forceUpdate);
        }

        if (eventHandler.hasEvent("TransformSettings.STATE_REVERTED")) {
            // Goes through post as in the synchronous path, so the refresh stays deferred here
            // too.
            TransformEditorState.applyRevert(eventHandler, self, forceUpdate);
        }
    }


    /**
     * Instances are EditorShowState; casting any other type throws ClassCastException.
     */
    private static EditorShowState castInstance(Object instance) {
        return (EditorShowState) instance;
    }


    private static EventCall initCall = TransformEditorState::applyTransformAndEditor;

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
