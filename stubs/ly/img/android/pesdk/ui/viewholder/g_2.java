// Stands in for the IMG.LY PhotoEditor SDK's generated event accessor of ImageFilterViewHolder
// (ly.img.android.pesdk.ui.viewholder.g_2), which is not served: the holder shows the filter intensity, so
// FilterSettings.INTENSITY calls its onValueChanged on the main thread, and the init call posts it when the event is pending.
package ly.img.android.pesdk.ui.viewholder;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

public class g_2 implements CallRegistry {
    private static final TreeMap<String, EventCall> mainThreadCalls = new TreeMap<>();
    private static final EventCall initCall = (editorContext, subscriber, isRevert) -> {
        if (editorContext.hasEvent("FilterSettings.INTENSITY")) {
            FilterSettings filterSettings = editorContext.getStateModel(FilterSettings.class);
            ThreadUtils.runOnMainThread(() -> ((ImageFilterViewHolder) subscriber).onValueChanged(filterSettings));
        }
    };

    static {
        mainThreadCalls.put("FilterSettings.INTENSITY", (editorContext, subscriber, isRevert) ->
                ((ImageFilterViewHolder) subscriber).onValueChanged(editorContext.getStateModel(FilterSettings.class)));
    }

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
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, EventCall> getWorkerThreadCalls() {
        return Collections.emptyMap();
    }
}
