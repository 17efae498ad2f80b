/*
 * Connects HistoryState to source changes: when "LoadSettings.SOURCE" fires, the instance's
 * onSourceChanged runs from the main-thread map. The init call checks the context for the same
 * event and, if it is present, wraps the instance in a HistoryStateTask handed to
 * ThreadUtils.runOnMainThread, so both paths end in the same onSourceChanged call. The synchronous
 * and worker-thread maps are empty, and all maps are static and shared by every instance.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

public class HistoryStateHandler implements CallRegistry {
    private static final TreeMap<String, EventCall> synchronyCalls;
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;


    static {
        synchronyCalls = new TreeMap<>();

        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("LoadSettings.SOURCE", (eventHandler, instance, forceUpdate) -> {
            applyHistoryUpdate(eventHandler, instance, forceUpdate);
        });
        workerThreadCalls = new TreeMap<>();
    }


    private static void applyHistoryUpdate(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        // Registered in the main-thread map, so it calls the instance directly without posting a
        // task.
        castInstance(instance).onSourceChanged();
    }

    private static void applyHistoryState(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        final HistoryState self = castInstance(instance);
        // Nothing is queued when the source event is absent, and the task carries only the
        // instance, no state models.
        if (eventHandler.hasEvent("LoadSettings.SOURCE")) {
            ThreadUtils.runOnMainThread(new HistoryStateTask(self));
        }
    }

    private static HistoryState castInstance(Object instance) {
        return (HistoryState) instance;
    }

    private static EventCall initCall = HistoryStateHandler::applyHistoryState;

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
