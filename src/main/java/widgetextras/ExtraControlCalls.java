package widgetextras;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;

import ly.img.android.pesdk.backend.model.CallRegistry;

/**
 * Event accessor of {@link ExtraControl}: it subscribes to no state event, so every call map is empty and the init call
 * does nothing.
 */
public class ExtraControlCalls implements CallRegistry {
    private static final EventCall initCall = (editorContext, subscriber, isRevert) -> { };

    @NonNull
    @Override
    public EventCall getInitCall() {
        return initCall;
    }

    @NonNull
    @Override
    public Map<String, EventCall> getSynchronyCalls() {
        return Collections.emptyMap();
    }

    @NonNull
    @Override
    public Map<String, EventCall> getMainThreadCalls() {
        return Collections.emptyMap();
    }

    @NonNull
    @Override
    public Map<String, EventCall> getWorkerThreadCalls() {
        return Collections.emptyMap();
    }
}
