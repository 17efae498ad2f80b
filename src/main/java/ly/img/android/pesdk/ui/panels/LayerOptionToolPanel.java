package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

/**
 * What the option panels of a selected layer (text, text design, frame) share: the layer's edits are steps of the
 * panel's history (LayerListSettings), gone through with the undo and redo buttons; the panel shows only while it is
 * the open tool; a double tap on the layer opens the tool that edits its content.
 */
abstract class LayerOptionToolPanel extends AbstractToolPanel {
    private final PanelHistoryButtons historyButtons = new PanelHistoryButtons();

    LayerOptionToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
    }

    /** The tool a double tap on the layer opens, or null. */
    @Nullable
    abstract String getContentToolId();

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
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        historyButtons.unbind();
    }

    public void onHistoryChanged(@NonNull HistoryState historyState) {
        historyButtons.update(historyState, getHistoryLevel());
    }

    public void onLayerListChanged() {
        historyButtons.update(getHistoryState(), getHistoryLevel());
    }

    /** A touch on the layer ended (moved, scaled, turned) while this panel is the open tool: recorded as a step. */
    public void onLayerTouchEnd(@NonNull UiStateMenu menuState) {
        if (isAttached() && menuState.currentPanel() == this) saveEndState();
    }

    /** Another tool went on top of this one, or came off: the panel shows only while it is the open tool. */
    public void onToolStackChanged(@NonNull UiStateMenu menuState) {
        View view = getView();
        if (view != null) view.setVisibility(menuState.currentPanel() == this ? View.VISIBLE : View.INVISIBLE);
    }

    public void onLayerDoubleTapped() {
        String toolId = getContentToolId();
        if (toolId != null && isAttached()) getStateHandler().getStateModel(UiStateMenu.class).pushTool(toolId);
    }
}
