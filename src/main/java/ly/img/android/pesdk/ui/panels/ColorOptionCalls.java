/*
 * Registers one main-thread handler, for the pipette color event, that calls
 * ColorOptionToolPanel.setPipetteColor. The init call makes the same call through a
 * ColorOptionPipetteRunnable when the context already holds that event. The synchronous and
 * worker-thread tables stay empty, and the getters return the shared static maps as they are.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.utils.ThreadUtils;

public class ColorOptionCalls implements CallRegistry {

    /**
     * Never filled, so the getter always returns an empty map.
     */
    private static final TreeMap<String, EventCall> synchronyCalls = new TreeMap<>();
    private static final TreeMap<String, EventCall> mainThreadCalls;
    private static final TreeMap<String, EventCall> workerThreadCalls;
    private static EventCall initCall;

    static {
        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("ColorPipetteState.COLOR", (editorContext, subscriber, isStateChange) -> {
            ((ColorOptionToolPanel) subscriber).setPipetteColor();
        });
    }

    static {
        workerThreadCalls = new TreeMap<>();
    }

    static {
        // The only event checked is the pipette color; if the context holds it, the panel receives
        // the color on the main thread as it would from a live event.
        initCall = (editorContext, subscriber, isStateChange) -> {
            ColorOptionToolPanel subInstance = (ColorOptionToolPanel) subscriber;
            if (editorContext.hasEvent("ColorPipetteState.COLOR")) {
                ThreadUtils.runOnMainThread(new ColorOptionPipetteRunnable(subInstance));
            }
        };
    }

    @NonNull
    @Override
    public Map<String, EventCall> getSynchronyCalls() {
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, EventCall> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, EventCall> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    @NonNull
    @Override
    public EventCall getInitCall() {
        return initCall;
    }

}
