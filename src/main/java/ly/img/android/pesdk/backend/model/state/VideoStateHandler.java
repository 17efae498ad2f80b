/*
 * Keeps VideoState in step with loading, trimming and export through seven synchronous handlers. A
 * new source calls clearPart. Source info, or any change to the trim start, end, minimum or
 * maximum, calls updateTrimRange. An export start calls resetPlayback. The init call repeats these
 * steps from the events the context holds, in a fixed order: clearPart first, then at most one
 * updateTrimRange, then resetPlayback. The main-thread and worker-thread maps are empty, and all
 * maps and the init call are static and shared.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class VideoStateHandler implements CallRegistry {
    private static final TreeMap<String, EventCall> synchronyCalls;
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;


    static {
        // Five of the seven keys lead to the same updateTrimRange call; only the key differs.
        synchronyCalls = new TreeMap<>();

        synchronyCalls.put("EditorSaveState.EXPORT_START", (eventHandler, instance, forceUpdate) -> {
            applyExportStart(eventHandler, instance, forceUpdate);
        });
        synchronyCalls.put("LoadSettings.SOURCE", (eventHandler, instance, forceUpdate) -> {
            applyLoadSource(eventHandler, instance, forceUpdate);
        });
        synchronyCalls.put("LoadState.SOURCE_INFO", (eventHandler, instance, forceUpdate) -> {
            applySourceInfo(eventHandler, instance, forceUpdate);
        });
        synchronyCalls.put("TrimSettings.END_TIME", (eventHandler, instance, forceUpdate) -> {
            applyEndTime(eventHandler, instance, forceUpdate);
        });
        synchronyCalls.put("TrimSettings.MAX_TIME", (eventHandler, instance, forceUpdate) -> {
            applyMaxTime(eventHandler, instance, forceUpdate);
        });
        synchronyCalls.put("TrimSettings.MIN_TIME", (eventHandler, instance, forceUpdate) -> {
            applyMinTime(eventHandler, instance, forceUpdate);
        });
        synchronyCalls.put("TrimSettings.START_TIME", (eventHandler, instance, forceUpdate) -> {
            applyStartTime(eventHandler, instance, forceUpdate);
        });
        mainThreadCalls = new TreeMap<>();
        workerThreadCalls = new TreeMap<>();
    }


    private static void applyExportStart(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        // Takes no model from the context; each handler here acts on the instance alone.
        VideoStateHandler.castInstance(instance).resetPlayback();
    }

    private static void applyLoadSource(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        VideoStateHandler.castInstance(instance).clearPart();
    }

    private static void applySourceInfo(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        // Identical to the four trim handlers below, so source info and trim edits both end in
        // updateTrimRange.
        VideoStateHandler.castInstance(instance).updateTrimRange();
    }

    private static void applyEndTime(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        VideoStateHandler.castInstance(instance).updateTrimRange();
    }

    private static void applyMaxTime(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        VideoStateHandler.castInstance(instance).updateTrimRange();
    }

    private static void applyMinTime(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        VideoStateHandler.castInstance(instance).updateTrimRange();
    }

    private static void applyStartTime(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        VideoStateHandler.castInstance(instance).updateTrimRange();
    }

    private static void applyAll(EditorContext eventHandler, Object instance, boolean forceUpdate) {
        VideoState self = VideoStateHandler.castInstance(instance);
        // Checked first, so clearPart runs before the trim range is recomputed when a new source
        // and trim events are both present.
        if (eventHandler.hasEvent("LoadSettings.SOURCE")) {
            VideoStateHandler.applyLoadSource(eventHandler, self, forceUpdate);
        }

        // Any of these five events triggers a single update: with START_TIME and END_TIME both
        // present, updateTrimRange runs once, not twice.
        if (eventHandler.hasEvent("TrimSettings.START_TIME")
                || eventHandler.hasEvent("TrimSettings.END_TIME")
                || eventHandler.hasEvent("TrimSettings.MIN_TIME")
                || eventHandler.hasEvent("TrimSettings.MAX_TIME")
                || eventHandler.hasEvent("LoadState.SOURCE_INFO")) {
            VideoStateHandler.applySourceInfo(eventHandler, self, forceUpdate);
        }
        // Handled last, so resetPlayback follows any clear or trim update made in the same pass.
        if (eventHandler.hasEvent("EditorSaveState.EXPORT_START")) {
            VideoStateHandler.applyExportStart(eventHandler, self, forceUpdate);
        }
    }

    /**
     * Casting an instance that is not a VideoState throws ClassCastException.
     */
    private static VideoState castInstance(Object instance) {
        return (VideoState) instance;
    }

    /**
     * Static, so every VideoStateHandler shares this one method reference.
     */
    private static EventCall initCall = VideoStateHandler::applyAll;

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
