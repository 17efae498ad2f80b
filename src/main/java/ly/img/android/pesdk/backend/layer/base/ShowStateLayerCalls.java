/*
 * Registers how a ChunkLayerBase reacts to the EditorShowState.TRANSFORMATION event. That event
 * maps to a synchronous call, which reads EditorShowState from the context and passes it to
 * applyState. The main-thread and worker-thread maps stay empty. The init call does the same work,
 * but only when the context reports that event. All maps and the init call are static, so every
 * instance returns the same objects.
 */
package ly.img.android.pesdk.backend.layer.base;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.EditorShowState;

public class ShowStateLayerCalls implements CallRegistry {
    private final static TreeMap<String, EventCall> synchronyCalls = new TreeMap<>();
    private final static TreeMap<String, EventCall> mainThreadCalls;
    private final static TreeMap<String, EventCall> workerThreadCalls;
    private static EventCall initCall;

    static {
        synchronyCalls.put(
                "EditorShowState.TRANSFORMATION",
                (worker, object, hasSubscribers) -> applyTransformation(worker, object,
                        hasSubscribers)
        );

        mainThreadCalls = new TreeMap<>();
        workerThreadCalls = new TreeMap<>();

        initCall = (worker, object, hasSubscribers) -> applyTransformationOnMain(worker, object,
                hasSubscribers);
    }

    private static void applyTransformation(EditorContext worker, Object object,
            boolean hasSubscribers) {
        // The registered object must be a ChunkLayerBase, or this cast throws ClassCastException;
        // the hasSubscribers flag is not consulted.
        ChunkLayerBase target = (ChunkLayerBase) object;
        EditorShowState showState = worker.get(EditorShowState.class);
        target.applyState(showState);
    }

    private static void applyTransformationOnMain(EditorContext worker, Object object,
            boolean hasSubscribers) {
        final ChunkLayerBase target = (ChunkLayerBase) object;
        // Unlike the synchronous call, the init path applies the state only when hasEvent reports
        // this event for the context.
        if (worker.hasEvent("EditorShowState.TRANSFORMATION")) {
            final EditorShowState showState = worker.get(EditorShowState.class);
            target.applyState(showState);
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
