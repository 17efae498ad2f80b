// Stands in for the IMG.LY SDK's generated event accessor of AudioSourcePlayer, which is not served: the player
// listens to no state event (RoxVideoCompositionOperation starts and stops it).
package ly.img.android.pesdk.backend.decoder.sound;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;

import ly.img.android.pesdk.backend.model.CallRegistry;

public class $AudioSourcePlayer_EventAccessor implements CallRegistry {
    @NonNull
    @Override
    public EventCall getInitCall() {
        return (context, object, isRevert) -> { };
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
