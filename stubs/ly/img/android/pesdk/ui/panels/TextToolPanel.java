package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Stand-in for the TextToolPanel of the IMG.LY PhotoEditor SDK, which is not served: the text entry panel (tool id imgly_tool_text); the text layers are kept in the layer list. The panel has a plain text field: the text entered there (the
 * keyboard's Done) is added to the picture as a new text layer and selected, which opens its options. The panel shows the
 * undo and redo buttons of its own history level.
 */
public class TextToolPanel extends AbstractToolPanel {
    private final PanelHistoryButtons historyButtons = new PanelHistoryButtons();

    @Keep
    public TextToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_history;
    }

    @Override
    protected Class<?>[] getHistorySettings() {
        return new Class<?>[]{LayerListSettings.class};
    }
    @Override
    protected void onAttached(Context context, @NonNull View panelView) {
        super.onAttached(context, panelView);
        historyButtons.bind(panelView, this);
        EditText textField = new EditText(context);
        textField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textField.setSingleLine();
        textField.setOnEditorActionListener((field, actionId, event) -> {
            TextLayerSettings textLayer = new TextLayerSettings();
            textLayer.getStickerConfig().setText(field.getText().toString());
            LayerListSettings layers = getStateHandler().getStateModel(LayerListSettings.class);
            layers.addLayer(textLayer);
            layers.setSelected(textLayer);
            return true;
        });
        ((ViewGroup) panelView).addView(textField, 0);
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        historyButtons.unbind();
    }
}
