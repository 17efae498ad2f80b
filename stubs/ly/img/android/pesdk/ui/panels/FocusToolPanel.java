package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Stand-in for the FocusToolPanel of the IMG.LY PhotoEditor SDK, which is not served: the tool panel of the focus (blur) modes (tool id imgly_tool_focus). The panel shows the
 * undo and redo buttons of its own history level.
 */
public class FocusToolPanel extends AbstractToolPanel {
    private final PanelHistoryButtons historyButtons = new PanelHistoryButtons();

    @Keep
    public FocusToolPanel(@NonNull StateHandler stateHandler) {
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
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        historyButtons.unbind();
    }
}
