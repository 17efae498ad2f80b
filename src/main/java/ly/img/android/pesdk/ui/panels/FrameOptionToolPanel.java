package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Stands in for the IMG.LY PhotoEditor SDK's frame option tool panel (not served): the options of the frame; a double
 * tap on the frame opens the frame list to replace it. Opened on a picture with no frame, it opens the frame list.
 */
public class FrameOptionToolPanel extends LayerOptionToolPanel {

    @Keep
    public FrameOptionToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    protected void onAttached(Context context, @NonNull View panelView) {
        super.onAttached(context, panelView);
        if (FrameAsset.NONE.equals(getStateHandler().getStateModel(FrameSettings.class).getFrameConfig())) {
            getStateHandler().getStateModel(UiStateMenu.class).pushTool(getContentToolId());
        }
    }

    @Override
    String getContentToolId() {
        return "imgly_tool_frame_replacement";
    }

    @Override
    public void refresh() {
        onLayerListChanged();
    }

    /** An undo or redo may have put another frame in place: the panel shows the one there now. */
    public void updateAfterUndoRedo() {
        refresh();
    }
}
