// Stands in for the IMG.LY SDK's generated event accessor of AudioCompositionPCMData, which is not served: when the
// clip list changes, the PCM readers of the old clips are dropped.
package ly.img.android.pesdk.backend.decoder.sound;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;

public class $AudioCompositionPCMData_EventAccessor implements CallRegistry {
    private static final TreeMap<String, EventCall> workerThreadCalls = new TreeMap<>();

    static {
        workerThreadCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED",
                (context, object, isRevert) -> ((AudioCompositionPCMData) object).clearUnusedPcmCache());
    }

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
        return workerThreadCalls;
    }
}
