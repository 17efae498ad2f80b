/*
 * Registers one event handler for a StickerGlLayer: a transformation change refreshes the layer
 * from EditorShowState, listed among the main-thread calls. The synchrony and worker-thread maps
 * stay empty. The init call checks the context for a transformation event and, if one is present,
 * posts a StickerLayerTransformTask to the main thread. The maps are static and shared by all
 * instances.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class StickerLayerCalls implements CallRegistry {
    private static final TreeMap<String, EventCall> synchronyCalls = new TreeMap<>();
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;
    private static EventCall initCall;

    static {
        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("EditorShowState.TRANSFORMATION", (context, target, unknownInvoke) -> {
            onTransformationChanged(context, target, unknownInvoke);
        });

        workerThreadCalls = new TreeMap<>();

        initCall = (context, target, unknownInvoke) -> {
            dispatchEvents(context, target, unknownInvoke);
        };
    }

    private static void onTransformationChanged(EditorContext context, Object target, boolean unknownInvoke) {
        ((StickerGlLayer) target).updateFromShowState(context.getStateModel(EditorShowState.class));
    }

    /**
     * Does nothing when the context holds no transformation event; otherwise the refresh is handed
     * to ThreadUtils.runOnMainThread instead of running on the calling thread.
     */
    private static void dispatchEvents(EditorContext context, Object target, boolean unknownInvoke) {
        StickerGlLayer layer = (StickerGlLayer) target;
        if (context.hasEvent("EditorShowState.TRANSFORMATION")) {
            ThreadUtils.runOnMainThread(new StickerLayerTransformTask(layer, context));
        }
    }

    @NonNull
    @Override
    public EventCall getInitCall() {
        return initCall;
    }

    @NonNull
    @Override
    public Map<String, EventCall> getMainThreadCalls() {
        // Each getter returns the shared static map itself, not a copy.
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
