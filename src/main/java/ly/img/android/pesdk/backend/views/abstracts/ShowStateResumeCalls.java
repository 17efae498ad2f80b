/*
 * Resumes a Resumable when the editor show state's resume event fires. The one handler sits in the
 * synchrony map under that event name, and the main-thread and worker-thread maps are empty here.
 * The init call handles objects that join after the event was raised: it checks the editor context
 * for the same event and resumes only if it is present. Both handlers cast the target object to
 * Resumable, so any other type throws ClassCastException.
 */
package ly.img.android.pesdk.backend.views.abstracts;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

/**
 * Class to handle event calls for resume behavior
 */
public class ShowStateResumeCalls implements CallRegistry {

    /**
     * Static, so every instance returns the same maps; TreeMap keeps event names in sorted order.
     */
    private static final TreeMap<String, EventCall> synchronyCalls;
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;
    private static EventCall initCall;

    static {
        // Register calls on changes
        synchronyCalls = new TreeMap<>();
        // This handler resumes every time the event is dispatched, with no check of the context,
        // unlike the init call below.
        synchronyCalls.put(
            "EditorShowState.RESUME",
            (editorContext, object, isInitEvent) -> resumeState(editorContext, object, isInitEvent)
        );

        mainThreadCalls = new TreeMap<>();
        workerThreadCalls = new TreeMap<>();

        // Init call
        initCall = (editorContext, object, isInitEvent) -> resumeIfRequested(editorContext, object, isInitEvent);
    }


    private static void resumeState(EditorContext editorContext, Object object, boolean isInitEvent) {
        Resumable resumable = (Resumable) object;
        resumable.resume();
    }

    private static void resumeIfRequested(EditorContext editorContext, Object object, boolean isInitEvent) {
        Resumable resumable = (Resumable) object;
        // Resumes only if the context already holds the resume event; otherwise the object stays
        // as it is.
        if (editorContext.hasEvent("EditorShowState.RESUME")) {
            resumable.resume();
        }
    }

    @Override
    @NonNull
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
