/*
 * Maps editor event names to handlers on a PaintGlLayer target, grouped by the thread each group
 * is meant to run on. A canceled layer event resets the painting and loaded source info forces a
 * full redraw, both as synchrony calls. A transformation change refreshes the layer from
 * EditorShowState among the main-thread calls. The init call checks all three events against the
 * context at once. All maps are static, so every instance hands out the same ones.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class PaintLayerCalls implements CallRegistry {
    /**
     * Keys are event names, kept in sorted order by the TreeMap; the worker-thread map below stays
     * empty.
     */
    private static final TreeMap<String, EventCall> synchronyCalls = new TreeMap<>();
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;
    private static EventCall initCall;

    static {
        synchronyCalls.put("EditorShowState.CANCELED_LAYER_EVENT", (context, target, unknownInvoke) -> {
            onCanceledLayerEvent(context, target, unknownInvoke);
        });
        synchronyCalls.put("LoadState.SOURCE_INFO", (context, target, unknownInvoke) -> {
            onSourceInfoLoaded(context, target, unknownInvoke);
        });

        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("EditorShowState.TRANSFORMATION", (context, target, unknownInvoke) -> {
            onTransformationChanged(context, target, unknownInvoke);
        });

        workerThreadCalls = new TreeMap<>();

        // Works from the context's current events rather than one named event: each of the three
        // names is checked with hasEvent and handled in turn.
        initCall = (context, target, unknownInvoke) -> {
            dispatchEvents(context, target, unknownInvoke);
        };
    }

    private static void onCanceledLayerEvent(EditorContext context, Object target, boolean unknownInvoke) {
        ((PaintGlLayer) target).resetPainting();
    }

    private static void onSourceInfoLoaded(EditorContext context, Object target, boolean unknownInvoke) {
        ((PaintGlLayer) target).forceFullRedraw();
    }

    private static void onTransformationChanged(EditorContext context, Object target, boolean unknownInvoke) {
        ((PaintGlLayer) target).updateFromShowState(context.getStateModel(EditorShowState.class));
    }

    private static void dispatchEvents(EditorContext context, Object target, boolean unknownInvoke) {
        PaintGlLayer layer = (PaintGlLayer) target;
        // The transformation refresh is handed to ThreadUtils.runOnMainThread as a task, while the
        // reset and redraw below run on the calling thread.
        if (context.hasEvent("EditorShowState.TRANSFORMATION")) {
            ThreadUtils.runOnMainThread(new PaintLayerTransformTask(layer, context));
        }
        if (context.hasEvent("EditorShowState.CANCELED_LAYER_EVENT")) {
            layer.resetPainting();
        }
        if (context.hasEvent("LoadState.SOURCE_INFO")) {
            layer.forceFullRedraw();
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
        // Returns the shared static map itself, so a change made through it reaches all instances.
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
