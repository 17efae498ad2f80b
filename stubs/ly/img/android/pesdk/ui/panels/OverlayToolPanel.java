package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay;
import ly.img.android.pesdk.ui.panels.item.OverlayItem;

/**
 * Stand-in for the OverlayToolPanel of the IMG.LY PhotoEditor SDK, which is not served: the tool panel of the overlay image and its blend mode (tool id imgly_tool_overlay). The panel shows the
 * undo and redo buttons of its own history level and lists the overlays (UiConfigOverlay); the overlay chosen is the
 * picture's overlay.
 */
public class OverlayToolPanel extends AbstractToolPanel implements DataSourceAdapter.ItemClickListener<OverlayItem> {
    private final PanelHistoryButtons historyButtons = new PanelHistoryButtons();
    private final DataSourceAdapter adapter = new DataSourceAdapter();

    @Keep
    public OverlayToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_history;
    }

    @Override
    protected Class<?>[] getHistorySettings() {
        return new Class<?>[]{OverlaySettings.class};
    }
    @Override
    protected void onAttached(Context context, @NonNull View panelView) {
        super.onAttached(context, panelView);
        historyButtons.bind(panelView, this);
        RecyclerView overlays = panelView.findViewById(R.id.imgly_option_list);
        overlays.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter.setData(getStateHandler().getStateModel(UiConfigOverlay.class).getOverlayList());
        adapter.setOnItemClickListener(this);
        overlays.setAdapter(adapter);
    }

    @Override
    public void onItemClick(OverlayItem item) {
        getStateHandler().getStateModel(OverlaySettings.class).setOverlayAsset(
                item.resolveAsset(getStateHandler().getStateModel(AssetConfig.class).getConfigMap(OverlayAsset.class)));
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        historyButtons.unbind();
    }
}
