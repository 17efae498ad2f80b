package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.filter.FilterAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigFilter;
import ly.img.android.pesdk.ui.panels.item.FilterItem;

/**
 * Stand-in for the FilterToolPanel of the IMG.LY PhotoEditor SDK, which is not served: the tool panel of the image filters (tool id imgly_tool_filter). The panel lists the
 * configured filters (UiConfigFilter); a filter chosen there becomes the picture's filter (FilterSettings). It shows the
 * undo and redo buttons of its own history level.
 */
public class FilterToolPanel extends AbstractToolPanel implements DataSourceAdapter.ItemClickListener<FilterItem> {
    private final PanelHistoryButtons historyButtons = new PanelHistoryButtons();
    private final DataSourceAdapter adapter = new DataSourceAdapter();

    @Keep
    public FilterToolPanel(@NonNull StateHandler stateHandler) {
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
        RecyclerView filterList = panelView.findViewById(R.id.imgly_option_list);
        filterList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter.setData(getStateHandler().getStateModel(UiConfigFilter.class).getFilterList());
        adapter.setOnItemClickListener(this);
        filterList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(FilterItem item) {
        getStateHandler().getStateModel(FilterSettings.class)
                .setFilter(item.resolveAsset(getStateHandler().getStateModel(AssetConfig.class).getConfigMap(FilterAsset.class)));
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        historyButtons.unbind();
    }
}
