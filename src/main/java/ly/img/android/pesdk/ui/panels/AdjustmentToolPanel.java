package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.widgets.AdjustSlider;

/**
 * Stands in for the IMG.LY PhotoEditor SDK's adjustment tool panel (not served): the panel of the color
 * adjustments, with undo and redo of its steps; a plain slider sets the picture's brightness (-1 to 1).
 */
public class AdjustmentToolPanel extends AbstractToolPanel {
    private final PanelHistoryButtons historyButtons = new PanelHistoryButtons();

    @Keep
    public AdjustmentToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_history;
    }

    @Override
    protected void onAttached(Context context, @NonNull View panelView) {
        super.onAttached(context, panelView);
        historyButtons.bind(panelView, this);
        ColorAdjustmentSettings adjustments = getStateHandler().getStateModel(ColorAdjustmentSettings.class);
        AdjustSlider brightness = new AdjustSlider(context);
        brightness.setRange(-1f, 1f);
        brightness.setValue(adjustments.getBrightness());
        brightness.setChangeListener((slider, value, fromUser) -> adjustments.setBrightness(value));
        ((ViewGroup) panelView).addView(brightness, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        historyButtons.unbind();
    }

    /** The adjustments went back to where they were: the panel's steps are gone with them. */
    public void revertColor() {
        updateHistoryState(getHistoryState());
    }

    public void updateHistoryState(@NonNull HistoryState historyState) {
        historyButtons.update(historyState, getHistoryLevel());
    }
}
