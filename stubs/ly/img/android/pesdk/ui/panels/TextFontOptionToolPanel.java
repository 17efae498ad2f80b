package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigText;
import ly.img.android.pesdk.ui.panels.item.FontItem;

/**
 * Stand-in for the TextFontOptionToolPanel of the IMG.LY PhotoEditor SDK, which is not served: the font choice panel of a text layer (tool id imgly_tool_text_font). The panel lists
 * the configured fonts (UiConfigText's font list); the registered font (AssetConfig) of the one chosen becomes the
 * selected text layer's font. The panel shows the undo and redo buttons of its own history level.
 */
public class TextFontOptionToolPanel extends AbstractToolPanel implements DataSourceAdapter.ItemClickListener<FontItem> {
    private final PanelHistoryButtons historyButtons = new PanelHistoryButtons();

    @Keep
    public TextFontOptionToolPanel(@NonNull StateHandler stateHandler) {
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
        RecyclerView fontList = panelView.findViewById(R.id.imgly_option_list);
        fontList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        DataSourceAdapter adapter = new DataSourceAdapter();
        adapter.setData(getStateHandler().getStateModel(UiConfigText.class).getFontList());
        adapter.setOnItemClickListener(this);
        fontList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(FontItem item) {
        AbsLayerSettings selected = getStateHandler().getStateModel(LayerListSettings.class).getSelected();
        if (selected instanceof TextLayerSettings) {
            TextLayerSettings text = (TextLayerSettings) selected;
            text.getStickerConfig().setFont(item.resolveAsset(getStateHandler().getStateModel(AssetConfig.class).getConfigMap(FontAsset.class)));
            text.notifyConfigChanged();
        }
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        historyButtons.unbind();
    }
}
