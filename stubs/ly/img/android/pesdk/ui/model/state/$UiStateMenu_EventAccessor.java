// Stands in for the IMG.LY PhotoEditor SDK's generated event accessor of UiStateMenu (ly.img.android.pesdk.ui.model.state.$UiStateMenu_EventAccessor),
// which is not served: UiStateMenu follows the layer selection (LayerListSettings.SELECTED_LAYER) on the main thread,
// opening the selected layer's tool or going back to the main menu; it subscribes to no other event.
package ly.img.android.pesdk.ui.model.state;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;

public class $UiStateMenu_EventAccessor implements CallRegistry {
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
        return Collections.singletonMap("LayerListSettings.SELECTED_LAYER", (editorContext, subscriber, isRevert) ->
                ((UiStateMenu) subscriber).onLayerSelectionChanged(editorContext.getStateModel(LayerListSettings.class)));
    }

    @NonNull
    @Override
    public Map<String, EventCall> getWorkerThreadCalls() {
        return Collections.emptyMap();
    }
}
