package ly.img.android.pesdk.ui.panels;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

/**
 * Stands in for the IMG.LY PhotoEditor SDK's text design option tool panel (not served): the options of the selected
 * text design layer; a double tap on it opens the text design tool.
 */
public class TextDesignOptionToolPanel extends LayerOptionToolPanel {

    @Keep
    public TextDesignOptionToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    String getContentToolId() {
        return "imgly_tool_text_design";
    }

    public void updateHistoryState(@NonNull HistoryState historyState) {
        onHistoryChanged(historyState);
    }

    public void updateLayerSelection() {
        onLayerListChanged();
    }

    /** The design's style or color changed: recorded as a step. */
    public void updateStyle() {
        if (isAttached()) saveEndState();
    }

    public void applyUiStateMenu(@NonNull UiStateMenu menuState) {
        onLayerTouchEnd(menuState);
    }

    public void applyUiStateMenuChanged(@NonNull UiStateMenu menuState) {
        onToolStackChanged(menuState);
    }
}
