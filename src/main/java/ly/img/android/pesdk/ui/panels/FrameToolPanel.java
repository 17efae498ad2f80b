package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigFrame;
import ly.img.android.pesdk.ui.panels.item.FrameItem;

/**
 * Stands in for the IMG.LY PhotoEditor SDK's frame tool panel (not served): the list of the frames; the frames are
 * drawn for the crop's aspect, so the list is drawn again when the aspect changes. The frame chosen is the picture's frame.
 */
public class FrameToolPanel extends AbstractToolPanel implements DataSourceAdapter.ItemClickListener<FrameItem> {
    private final DataSourceAdapter adapter = new DataSourceAdapter();
    @Nullable
    private RecyclerView frameList;
    private double aspectRatio = -1.0;

    @Keep
    public FrameToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_color;
    }

    @Override
    protected void preAttach(Context context, @NonNull View panelView) {
        super.preAttach(context, panelView);
        frameList = panelView.findViewById(R.id.imgly_option_list);
        frameList.setLayoutManager(new LinearLayoutManager(panelView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter.setData(getStateHandler().getStateModel(UiConfigFrame.class).getFrameList());
        adapter.setOnItemClickListener(this);
        frameList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(FrameItem item) {
        getStateHandler().getStateModel(FrameSettings.class).setFrameConfig(
                item.resolveAsset(getStateHandler().getStateModel(AssetConfig.class).getConfigMap(FrameAsset.class)));
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        frameList = null;
    }

    /** The crop's aspect changed: the frame previews are drawn again for it. */
    public void onAspectChanged(@NonNull TransformSettings transformSettings) {
        double ratio = transformSettings.getAspectRatio();
        if (ratio != aspectRatio) {
            aspectRatio = ratio;
            if (frameList != null) adapter.refreshData();
        }
    }
}
