/*
 * Keeps LayerListSettings in step with the editor's image rectangle. On
 * "EditorShowState.IMAGE_RECT", the main-thread handler passes the EditorShowState model from the
 * context to updateImageRect. The init call checks for that event and, if it is present, sends a
 * LayerListSettingsTask through ThreadUtils.runOnMainThread, which makes the same call. The
 * synchronous and worker-thread maps are empty, and all maps and the init call are static and
 * shared.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

public class LayerListSettingsState implements CallRegistry {
    private static final TreeMap<String, EventCall> synchronyCalls;
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;


    static {
        synchronyCalls = new TreeMap<>();

        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("EditorShowState.IMAGE_RECT", (eventHandler, instance, forceUpdate) -> {
            applyImageRect(eventHandler, instance, forceUpdate);
        });
        workerThreadCalls = new TreeMap<>();
    }


    private static void applyImageRect(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        // The EditorShowState is fetched on each call, not stored, so the instance gets whatever
        // model the context returns at that moment.
        LayerListSettingsState.castInstance(instance).updateImageRect(eventHandler.getStateModel(EditorShowState.class));
    }

    private static void applyImageRectUpdate(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        final LayerListSettings self = LayerListSettingsState.castInstance(instance);
        if (eventHandler.hasEvent("EditorShowState.IMAGE_RECT")) {
            // The task keeps the context rather than the model, so the lookup happens only when
            // the task runs.
            ThreadUtils.runOnMainThread(new LayerListSettingsTask(self, eventHandler));
        }
    }

    private static LayerListSettings castInstance(Object instance) {
        return (LayerListSettings) instance;
    }

    private static EventCall initCall = LayerListSettingsState::applyImageRectUpdate;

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
