package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import java.util.ArrayList;

import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Stand-in for the StickerToolPanel of the IMG.LY PhotoEditor SDK, which is not served: the sticker selection panel (tool id imgly_tool_sticker_selection); the sticker layers are kept in the layer list. The panel lists the configured stickers (AssetConfig); a sticker chosen
 * there is added to the picture as a new sticker layer and selected, which opens its options. The panel shows the
 * undo and redo buttons of its own history level.
 */
public class StickerToolPanel extends AbstractToolPanel implements DataSourceAdapter.ItemClickListener<ImageStickerItem> {
    private final PanelHistoryButtons historyButtons = new PanelHistoryButtons();
    private final DataSourceAdapter adapter = new DataSourceAdapter();

    @Keep
    public StickerToolPanel(@NonNull StateHandler stateHandler) {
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
        ArrayList<ImageStickerItem> stickers = new ArrayList<>();
        for (ImageStickerAsset sticker : getStateHandler().getStateModel(AssetConfig.class).getConfigMap(ImageStickerAsset.class)) {
            stickers.add(ImageStickerItem.fromAsset(sticker));
        }
        RecyclerView stickerList = panelView.findViewById(R.id.imgly_option_list);
        stickerList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter.setData(stickers);
        adapter.setOnItemClickListener(this);
        stickerList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(ImageStickerItem item) {
        ImageStickerAsset sticker = item.resolveAsset(getStateHandler().getStateModel(AssetConfig.class).getConfigMap(ImageStickerAsset.class));
        LayerListSettings layers = getStateHandler().getStateModel(LayerListSettings.class);
        ImageStickerLayerSettings layer = new ImageStickerLayerSettings(sticker);
        layers.addLayer(layer);
        layers.setSelected(layer);
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        historyButtons.unbind();
    }
}
