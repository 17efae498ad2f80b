/*
 * Reacts to source loading for VideoCompositionSettings in two stages. When "LoadSettings.SOURCE"
 * fires, the synchronous handler calls markForUpdate. When "LoadState.SOURCE_INFO" fires, the
 * main-thread handler calls updateVideoParts. The init call checks the two events separately and
 * repeats each step, running markForUpdate directly and updateVideoParts through a
 * VideoCompositionSettingsTask. The worker-thread map is empty, and all maps and the init call are
 * static.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

public class VideoCompositionSettingsState implements CallRegistry {
    private static final TreeMap<String, EventCall> synchronyCalls;
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;


    static {
        synchronyCalls = new TreeMap<>();

        synchronyCalls.put("LoadSettings.SOURCE", (eventHandler, instance, forceUpdate) -> {
            applyLoadSettings(eventHandler, instance, forceUpdate);
        });
        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("LoadState.SOURCE_INFO", (eventHandler, instance, forceUpdate) -> {
            applyLoadSourceInfo(eventHandler, instance, forceUpdate);
        });
        workerThreadCalls = new TreeMap<>();
    }


    private static void applyLoadSettings(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        // Neither handler reads a state model from the context; both act on the instance alone.
        castInstance(instance).markForUpdate();
    }

    private static void applyLoadSourceInfo(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        castInstance(instance).updateVideoParts();
    }

    private static void applyInit(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        VideoCompositionSettings self = castInstance(instance);
        if (eventHandler.hasEvent("LoadSettings.SOURCE")) {
            // The two checks are independent: with both events present, markForUpdate runs here
            // first, and then the task for updateVideoParts is handed off.
            applyLoadSettings(eventHandler, instance, forceUpdate);
        }
        if (eventHandler.hasEvent("LoadState.SOURCE_INFO")) {
            // Routed through ThreadUtils.runOnMainThread to match the main-thread registration of
            // the same step.
            ThreadUtils.runOnMainThread(new VideoCompositionSettingsTask(self));
        }
    }

    private static VideoCompositionSettings castInstance(Object instance) {
        return (VideoCompositionSettings) instance;
    }

    private static EventCall initCall = VideoCompositionSettingsState::applyInit;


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
