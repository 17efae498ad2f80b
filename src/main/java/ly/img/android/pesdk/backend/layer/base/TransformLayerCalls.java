/*
 * Registers how a GlLayerBase follows the EditorShowState.TRANSFORMATION event. That event is
 * placed in the main-thread map, and its call hands the current EditorShowState to
 * updateFromShowState. The synchronous and worker-thread maps stay empty. When the context reports
 * that event, the init call wraps the layer and context in a TransformTask and gives it to
 * ThreadUtils.runOnMainThread. The task's run performs the same update.
 */
package ly.img.android.pesdk.backend.layer.base;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class TransformLayerCalls implements CallRegistry {
    private final static TreeMap<String, EventCall> synchronyCalls = new TreeMap<>();
    private final static TreeMap<String, EventCall> mainThreadCalls;
    private final static TreeMap<String, EventCall> workerThreadCalls;
    private static EventCall initCall;

    static {
        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("EditorShowState.TRANSFORMATION",
                (worker, object, hasSubscribers) -> applyTransformation(worker, object,
                        hasSubscribers));

        workerThreadCalls = new TreeMap<>();

        initCall = (worker, object, hasSubscribers) -> applyTransformationOnMain(worker, object,
                hasSubscribers);
    }

    private static void applyTransformation(EditorContext worker, Object object,
            boolean hasSubscribers) {
        // The object must be a GlLayerBase, or this cast throws ClassCastException; hasSubscribers
        // is ignored.
        GlLayerBase target = (GlLayerBase) object;
        EditorShowState showState = worker.get(EditorShowState.class);
        target.updateFromShowState(showState);
    }

    private static void applyTransformationOnMain(EditorContext worker, Object object,
            boolean hasSubscribers) {
        final GlLayerBase target = (GlLayerBase) object;
        if (worker.hasEvent("EditorShowState.TRANSFORMATION")) {
            // The state is read inside TransformTask.run rather than here, so the layer gets
            // whatever EditorShowState the context holds when the task runs.
            ThreadUtils.runOnMainThread(new TransformTask(target, worker));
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
