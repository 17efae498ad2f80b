/*
 * Makes LoadState schedule source info when the editor becomes ready or the source changes. Both
 * synchronous handlers, for "EditorShowState.IS_READY" and "LoadSettings.SOURCE", do the same
 * thing: they pass the EditorShowState model to scheduleSourceInfo. The init call runs that step
 * once if the context holds either event. The main-thread and worker-thread maps are empty, and
 * all maps and the init call are static.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class LoadStateHandler implements CallRegistry {
    private static final TreeMap<String, EventCall> synchronyCalls;
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;


    static {
        synchronyCalls = new TreeMap<>();

        synchronyCalls.put("EditorShowState.IS_READY", (eventHandler, instance, forceUpdate) -> {
            applyReady(eventHandler, instance, forceUpdate);
        });
        synchronyCalls.put("LoadSettings.SOURCE", (eventHandler, instance, forceUpdate) -> {
            applySource(eventHandler, instance, forceUpdate);
        });
        mainThreadCalls = new TreeMap<>();
        workerThreadCalls = new TreeMap<>();
    }


    private static void applyReady(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        // Has the same body as applySource; only the event key separates the two in the map.
        LoadStateHandler.castInstance(instance).scheduleSourceInfo(eventHandler.getStateModel(EditorShowState.class));
    }

    private static void applySource(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        LoadStateHandler.castInstance(instance).scheduleSourceInfo(eventHandler.getStateModel(EditorShowState.class));
    }

    private static void applyAll(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        LoadState self = LoadStateHandler.castInstance(instance);
        // One call covers both events because the two handlers are identical: with IS_READY and
        // SOURCE both present, scheduleSourceInfo still runs once, not twice.
        if (eventHandler.hasEvent("EditorShowState.IS_READY") || eventHandler.hasEvent("LoadSettings.SOURCE")) {
            LoadStateHandler.applyReady(eventHandler, self, forceUpdate);
        }
    }

    private static LoadState castInstance(Object instance) {
        return (LoadState) instance;
    }


    /**
     * Static, so every LoadStateHandler returns this same method reference.
     */
    private static EventCall initCall = LoadStateHandler::applyAll;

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
