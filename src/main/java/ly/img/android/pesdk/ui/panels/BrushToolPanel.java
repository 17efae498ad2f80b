package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.model.state.BrushSettings;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

/**
 * Stands in for the IMG.LY PhotoEditor SDK's brush tool panel (not served): while it is open, each finished stroke
 * and each color change is a step of the panel's history, which its undo and redo buttons go through.
 */
public class BrushToolPanel extends AbstractToolPanel {
    private final PanelHistoryButtons historyButtons = new PanelHistoryButtons();

    @Keep
    public BrushToolPanel(@NonNull StateHandler stateHandler) {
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
        LayerListSettings layers = getStateHandler().getStateModel(LayerListSettings.class);
        BrushSettings brush = getStateHandler().getStateModel(BrushSettings.class);
        layers.addLayer(brush);
        layers.setSelected(brush);
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        historyButtons.unbind();
    }

    /** A new brush color: recorded as a step. */
    public void onColorChanged() {
        if (isAttached()) saveEndState();
    }

    public void onHistoryChanged(@NonNull HistoryState historyState) {
        historyButtons.update(historyState, getHistoryLevel());
    }

    public void onLayerListChanged() {
        historyButtons.update(getHistoryState(), getHistoryLevel());
    }

    /** A stroke ended on the brush layer while this panel is the open tool: recorded as a step. */
    public void onLayerTouchEnd(@NonNull UiStateMenu menuState) {
        if (isAttached() && menuState.currentPanel() == this) saveEndState();
    }
}
