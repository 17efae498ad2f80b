package ly.img.android.pesdk.ui.panels;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Stands in for the IMG.LY PhotoEditor SDK's text option tool panel (not served): the options of the selected text
 * layer; a double tap on the text opens the text tool to edit it.
 */
public class TextOptionToolPanel extends LayerOptionToolPanel {

    @Keep
    public TextOptionToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    String getContentToolId() {
        return "imgly_tool_text";
    }

    /** The text's look (font, colors, alignment) changed: recorded as a step. */
    public void onTextConfigChanged() {
        if (isAttached()) saveEndState();
    }
}
