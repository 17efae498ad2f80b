package com.gallavio.photoedit;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.d_2;
import ly.img.android.pesdk.backend.model.e_2;
import ly.img.android.pesdk.ui.model.state.UiState;

/**
 * Maps event names to callbacks. All tables are static, so every instance shares them.
 */
public class PhotoEditCallRegistry implements d_2 {

    private static final TreeMap<String, d_2.a_2> synchronyCalls = new TreeMap<String, d_2.a_2>();
    /**
     * Left empty: no main-thread or worker callbacks are registered.
     */
    private static final TreeMap<String, d_2.a_2> mainThreadCalls = new TreeMap<String, d_2.a_2>();
    private static final TreeMap<String, d_2.a_2> workerThreadCalls = new TreeMap<String, d_2.a_2>();
    private static d_2.a_2 initCall;

    static {
        // The key must match the event name exactly. The cast throws ClassCastException if the
        // event context is any tracker other than CustomEventTracker.
        synchronyCalls.put("UiStateMenu.ENTER_TOOL", (context, eventContext, isUserAction) ->
                enterToolCall(context, (CustomEventTracker) eventContext, isUserAction));
        // Runs the same tracking as the synchronous call, but only when the guard on the same
        // event key holds.
        initCall = (context, eventContext, isUserAction) ->
                enterToolIfRequested(context, (CustomEventTracker) eventContext, isUserAction);
    }

    private static void enterToolCall(e_2 context, CustomEventTracker tracker, boolean isUserAction) {
        UiState uiState = context.d(UiState.class);
        tracker.trackToolOpened(uiState);
    }

    private static void enterToolIfRequested(e_2 context, CustomEventTracker tracker, boolean isUserAction) {
        if (context.b("UiStateMenu.ENTER_TOOL")) {
            UiState uiState = context.d(UiState.class);
            tracker.trackToolOpened(uiState);
        }
    }

    @NonNull
    @Override
    public d_2.a_2 getInitCall() {
        return initCall;
    }

    @NonNull
    @Override
    public Map<String, d_2.a_2> getMainThreadCalls() {
        // Returns the shared static map itself, so a caller's changes affect every instance.
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, d_2.a_2> getSynchronyCalls() {
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, d_2.a_2> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}
