package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigFocus;
import ly.img.android.pesdk.ui.panels.item.FocusOption;

/**
 * Stand-in for the FocusToolPanel of the IMG.LY PhotoEditor SDK, which is not served: the tool panel of the focus (blur) modes (tool id imgly_tool_focus). The panel shows the
 * undo and redo buttons of its own history level and lists the focus modes (UiConfigFocus); the mode chosen is the
 * picture's focus mode.
 */
public class FocusToolPanel extends AbstractToolPanel implements DataSourceAdapter.ItemClickListener<FocusOption> {
    private final PanelHistoryButtons historyButtons = new PanelHistoryButtons();
    private final DataSourceAdapter adapter = new DataSourceAdapter();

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
        RecyclerView modes = panelView.findViewById(R.id.imgly_option_list);
        modes.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter.setData(getStateHandler().getStateModel(UiConfigFocus.class).getOptionList());
        adapter.setOnItemClickListener(this);
        modes.setAdapter(adapter);
    }

    @Override
    public void onItemClick(FocusOption option) {
        getStateHandler().getStateModel(FocusSettings.class).setFocusMode(option.getFocusMode());
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        historyButtons.unbind();
    }
}
