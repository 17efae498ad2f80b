/*
 * Wires FrameSettings to transform aspect changes. A single synchronous handler, keyed
 * "TransformSettings.ASPECT", calls the instance's selectFrameForCrop with the TransformSettings
 * and AssetConfig models fetched from the EditorContext. The init call repeats that same handler
 * only when the context already holds the aspect event. The main-thread and worker-thread maps are
 * left empty, and all maps and the init call are static, so every FrameSettingsState hands out the
 * same objects.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class FrameSettingsState implements CallRegistry {
    /**
     * Keyed by event name. The getters return this map itself, not a copy, so anything added to it
     * reaches every registry instance.
     */
    private static final TreeMap<String, EventCall> synchronyCalls;
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;


    static {
        synchronyCalls = new TreeMap<>();
        synchronyCalls.put("TransformSettings.ASPECT", (eventHandler, instance, forceUpdate) -> {
            applyAspect(eventHandler, instance, forceUpdate);
        });
        mainThreadCalls = new TreeMap<>();
        workerThreadCalls = new TreeMap<>();
    }


    private static void applyAspect(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        // Both models are looked up from the context on each call rather than cached here.
        castInstance(instance).selectFrameForCrop(eventHandler.getStateModel(TransformSettings.class), eventHandler.getStateModel(AssetConfig.class));
    }

    private static void applyFrameSettings(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        final FrameSettings self = castInstance(instance);
        if (eventHandler.hasEvent("TransformSettings.ASPECT")) {
            applyAspect(eventHandler, self, forceUpdate);
        }
    }

    private static FrameSettings castInstance(Object instance) {
        return (FrameSettings) instance;
    }

    private static EventCall initCall = FrameSettingsState::applyFrameSettings;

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
