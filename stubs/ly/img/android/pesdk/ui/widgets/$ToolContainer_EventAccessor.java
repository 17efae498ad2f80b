// Stands in for the IMG.LY PhotoEditor SDK's generated event accessor of ToolContainer (ly.img.android.pesdk.ui.widgets.$ToolContainer_EventAccessor),
// which is not served: on the main thread, entering or leaving a tool (UiStateMenu) shows the panel on top of the tool stack.
package ly.img.android.pesdk.ui.widgets;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

public class $ToolContainer_EventAccessor implements CallRegistry {
    private static final EventCall initCall = (editorContext, subscriber, isRevert) -> { };
    private static final TreeMap<String, EventCall> mainThreadCalls = new TreeMap<>();

    static {
        EventCall showCurrentPanel = (editorContext, subscriber, isRevert) ->
                ((ToolContainer) subscriber).showCurrentPanel(editorContext.getStateModel(UiStateMenu.class));
        mainThreadCalls.put("UiStateMenu.ENTER_TOOL", showCurrentPanel);
        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", showCurrentPanel);
        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", showCurrentPanel);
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
