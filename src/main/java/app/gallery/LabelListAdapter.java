/*
 * Shows labels from a cursor as rows of a RecyclerView. For the "file" label type a row uses the
 * set layout with no thumbnail. For any other type, the media-type plugin supplies a compact
 * thumbnail view that is placed in the row's cover slot. Binding fills in the name and the item
 * description and can attach the label menu. It also schedules a preview load through the base
 * adapter's single-thread queue and forwards clicks to the labels controller.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ActionMenuView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.ThumbnailView;

import app.android.CursorUtils;
import app.display.BaseScreen;
import media.plugin.MediaTypePluginManager;

import java.util.HashMap;
import java.util.Map;

public class LabelListAdapter extends LabelsAdapter<LabelListAdapter.LabelViewHolder> {

    /**
     * Maps this adapter's view-type name to code 94, which is also the code getItemViewType
     * returns for every position; getViewTypeKey hands the map to CompositeAdapter.
     */
    private static final Map<String, Integer> typeCodes = new HashMap<>();

    static {
        typeCodes.put("label_list_view", 94);
    }

    public static class LabelViewHolder extends ItemViewHolder {

        TextView countView;

        public LabelViewHolder(View v) {
            super(v);
        }
    }

    protected boolean showCover;
    protected boolean showMenu;
    protected boolean playable;

    public LabelListAdapter(
            @NonNull BaseScreen host,
            @NonNull LabelsViewController settings,
            @NonNull BaseSource source,
            boolean showCover, boolean showMenu, boolean playable
    ) {
        super(source, host, settings);
        this.showCover = showCover;
        this.playable = playable;
        this.showMenu = showMenu;
    }

    @NonNull
    private LabelViewHolder createThumbnailHolder(@NonNull ViewGroup parent) {
        // The thumbnail implementation is chosen by the source's label type, so what fills the
        // cover slot differs between sources.
        ThumbnailView thumbnail = MediaTypePluginManager.createStreamProvider(host)
                .forMediaType(source.getLabel2())
                .getCompactView();

        View tv = (View)thumbnail.getThumbnailView();

        View row = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.rowlabel, parent, false);

        LinearLayout coverHolder = row.findViewById(R.id.rowlabel_cover);
        // Clearing the cover slot first leaves the plugin view as its only child.
        coverHolder.removeAllViews();
        coverHolder.addView(tv);

        return bindHolder(thumbnail, row);
    }

    @NonNull
    private LabelViewHolder createSetHolder(@NonNull ViewGroup parent) {
        View row = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.lay_set_row, parent, false);

        // A null thumbnail makes onBindViewHolder skip the cover load for set rows.
        return bindHolder(null, row);
    }

    private LabelsAdapter<LabelViewHolder>.LabelThumbnailTask buildLabelTask(
            ItemViewHolder holder, Label label, ThumbnailView.ItemToken token, int position) {
        // PreviewLabelTask asks for the PREVIEW thumbnail kind. When the label has no cover
        // record, it falls back to createLabelTask below.
        return new PreviewLabelTask(holder.thumbnail, label, token, position);
    }

    @Override
    protected Runnable createLabelTask(Label label, ThumbnailView thumbnail, ThumbnailView.ItemToken token) {
        // Replaces the base remote-item fallback with a bitmap fetch. The cast requires the
        // holder's thumbnail to be a ThumbnailBitmapView, otherwise it throws ClassCastException.
        return new CoverBitmapTask(label, (ThumbnailBitmapView)thumbnail, token);
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {

        // The label comes from the cursor's current row; the position parameter is only passed on
        // to the load task.
        Label label = CursorUtils.getLabel(cursor);
        holder.label.setText(label.getName());

        String description = settings.describeLabelItems(label);
        holder.countView.setText(description);

        if (showMenu) {
            bindMenu(label, holder, showCover, playable);
        }

        if (holder.thumbnail != null) {
            ThumbnailView.ItemToken info =
                    holder.thumbnail.getItemState(label.getId());

            // scheduleLoad first drops any still-queued task for the same thumbnail view, then
            // queues this one.
            scheduleLoad(buildLabelTask(holder, label, info, position));
        }

        holder.itemView.setOnClickListener(view -> onLabelClicked(label, view));
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if ("file".equals(source.getLabel2())) {
            return createSetHolder(parent);
        }
        return createThumbnailHolder(parent);
    }

    private void onLabelClicked(Label label, View v) {
        settings.onLabelClick(label);
    }

    @Override
    public int getItemViewType(int position) {
        return 94;
    }

    @Override
    public CompositeAdapter.ViewTypeKey getViewTypeKey() {
        return new CompositeAdapter.ViewTypeKey(typeCodes);
    }

    @NonNull
    private LabelViewHolder bindHolder(ThumbnailView tv, View v) {
        LabelViewHolder holder = new LabelViewHolder(v);
        holder.label = v.findViewById(R.id.rowlabel_lbldescription);
        holder.countView = v.findViewById(R.id.rowlabel_lblcount);
        holder.thumbnail = tv;
        holder.menu = v.findViewById(R.id.rowlabel_menu);
        // Tagging the row with its holder lets code that holds only the view reach the holder.
        v.setTag(holder);
        return holder;
    }
}
