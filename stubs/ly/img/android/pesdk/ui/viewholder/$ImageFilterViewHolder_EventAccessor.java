// Stands in for the IMG.LY PhotoEditor SDK's generated event accessor of ImageFilterViewHolder (ly.img.android.pesdk.ui.viewholder.$ImageFilterViewHolder_EventAccessor),
// which is not served: FilterSettings.INTENSITY shows the new intensity in the holder (onValueChanged), on the main thread.
package ly.img.android.pesdk.ui.viewholder;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $ImageFilterViewHolder_EventAccessor implements CallRegistry {
    private static final TreeMap<String, EventCall> mainThreadCalls = new TreeMap<>();

    static {
        mainThreadCalls.put("FilterSettings.INTENSITY", (context, holder, isRevert) ->
                ((ImageFilterViewHolder) holder).onValueChanged(context.getStateModel(FilterSettings.class)));
    }

    private static final EventCall initCall = (context, holder, isRevert) -> {
        if (context.hasEvent("FilterSettings.INTENSITY")) {
            ThreadUtils.runOnMainThread(() ->
                    ((ImageFilterViewHolder) holder).onValueChanged(context.getStateModel(FilterSettings.class)));
        }
    };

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
