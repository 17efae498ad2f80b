// Stands in for the IMG.LY PhotoEditor SDK's generated event accessor of SpriteDurationToolPanel (ly.img.android.pesdk_mobile_ui_sprite_duration.panels.$SpriteDurationToolPanel_EventAccessor),
// which is not served: SpriteDurationToolPanel subscribes to no state event, so every call map is empty and the init call does nothing.
package ly.img.android.pesdk_mobile_ui_sprite_duration.panels;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;

import ly.img.android.pesdk.backend.model.CallRegistry;

public class $SpriteDurationToolPanel_EventAccessor implements CallRegistry {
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
