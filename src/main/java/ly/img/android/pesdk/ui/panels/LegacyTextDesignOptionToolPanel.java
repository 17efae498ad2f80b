package ly.img.android.pesdk.ui.panels;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Stands in for the IMG.LY PhotoEditor SDK's older text design option tool panel (not served): the options of the
 * selected text design layer; a double tap on it opens the text design tool.
 */
public class LegacyTextDesignOptionToolPanel extends LayerOptionToolPanel {

    @Keep
    public LegacyTextDesignOptionToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    String getContentToolId() {
        return "imgly_tool_text_design";
    }

    /** The text design's config changed (a new design, color or text): recorded as a step. */
    public void setSelection() {
        if (isAttached()) saveEndState();
    }
}
