/*
 * Registers the editor callbacks that drive CustomEventTracker. The synchronous
 * "UiStateMenu.ENTER_TOOL" entry reports each tool entry as it happens. The init call reports only
 * when the context already holds that event. Both read the UiState from the EditorContext and pass
 * it to trackToolOpened.
 */
package com.gallavio.photoedit;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.ui.model.state.UiState;

public class PhotoEditCallRegistry implements CallRegistry {

    /**
     * The maps are static and filled once in the static initializer, and the getters return these
     * same instances; the main-thread and worker-thread maps stay empty.
     */
    private static final TreeMap<String, CallRegistry.EventCall> synchronyCalls = new TreeMap<String, CallRegistry.EventCall>();
    private static final TreeMap<String, CallRegistry.EventCall> mainThreadCalls = new TreeMap<String, CallRegistry.EventCall>();
    private static final TreeMap<String, CallRegistry.EventCall> workerThreadCalls = new TreeMap<String, CallRegistry.EventCall>();
    private static CallRegistry.EventCall initCall;

    static {
        // The cast means the event context passed to these calls must be a CustomEventTracker,
        // otherwise a ClassCastException is thrown when the event fires. isUserAction is passed
        // along but never read.
        synchronyCalls.put("UiStateMenu.ENTER_TOOL", (context, eventContext, isUserAction) ->
                enterToolCall(context, (CustomEventTracker) eventContext, isUserAction));
        initCall = (context, eventContext, isUserAction) ->
                enterToolIfRequested(context, (CustomEventTracker) eventContext, isUserAction);
    }

    private static void enterToolCall(EditorContext context, CustomEventTracker tracker, boolean isUserAction) {
        UiState uiState = context.getStateModel(UiState.class);
        tracker.trackToolOpened(uiState);
    }

    private static void enterToolIfRequested(EditorContext context, CustomEventTracker tracker, boolean isUserAction) {
        if (context.hasEvent("UiStateMenu.ENTER_TOOL")) {
            UiState uiState = context.getStateModel(UiState.class);
            tracker.trackToolOpened(uiState);
        }
    }

    @NonNull
    @Override
    public CallRegistry.EventCall getInitCall() {
        return initCall;
    }

    @NonNull
    @Override
    public Map<String, CallRegistry.EventCall> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, CallRegistry.EventCall> getSynchronyCalls() {
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, CallRegistry.EventCall> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}
