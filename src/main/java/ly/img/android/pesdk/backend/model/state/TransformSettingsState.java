/*
 * Updates TransformSettings from the loaded source. On "LoadState.SOURCE_INFO", the main-thread
 * handler passes the LoadState model to updateFromLoadState. The init call checks for that event
 * and, if it is present, sends a TransformSettingsTask through ThreadUtils.runOnMainThread, which
 * makes the same call. The synchronous and worker-thread maps are empty, and all maps and the init
 * call are static.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

public class TransformSettingsState implements CallRegistry {
    private static final TreeMap<String, EventCall> synchronyCalls;
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;


    static {
        synchronyCalls = new TreeMap<>();

        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("LoadState.SOURCE_INFO", (eventHandler, instance, forceUpdate) -> {
            applySourceInfo(eventHandler, instance, forceUpdate);
        });
        workerThreadCalls = new TreeMap<>();
    }


    private static void applySourceInfo(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        // LoadState is looked up on each call, so the update uses whichever model the context
        // returns at that time.
        castInstance(instance).updateFromLoadState(eventHandler.getStateModel(LoadState.class));
    }

    private static void applyTransformSource(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        final TransformSettings self = castInstance(instance);
        if (eventHandler.hasEvent("LoadState.SOURCE_INFO")) {
            // No work is queued when the event is absent. The task carries the context, so the
            // model lookup waits until the task runs.
            ThreadUtils.runOnMainThread(new TransformSettingsTask(self, eventHandler));
        }
    }

    private static TransformSettings castInstance(Object instance) {
        return (TransformSettings) instance;
    }

    private static EventCall initCall = TransformSettingsState::applyTransformSource;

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
