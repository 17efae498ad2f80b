/*
 * Lists shared labels from a cursor as two kinds of row: a label whose type is gallery gets an
 * album row with a cover thumbnail, and every other label gets a plain set row. getItemViewType
 * reads the label at each position to choose the kind, and onCreateViewHolder builds the matching
 * holder. onBindViewHolder fills in the text, the menu, the cover load task and the selection
 * look. Clicks and long clicks are passed on to the labels view controller.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.android.CursorUtils;
import app.display.BaseScreen;
import app.factory.ServiceProvider;
import com.ethiotelecom.androidsync.R;
import com.altarel.IMP.ui.view.SquareRelativeLayout;
import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.ThumbnailView;
import media.plugin.MediaTypePluginManager;

import java.util.HashMap;
import java.util.Map;

public class SharedLabelAdapter extends LabelsAdapter<SharedLabelAdapter.LabelViewHolder> {

    /**
     * Shared by all instances; values 1 and 2 are both the types this adapter reports and the key
     * published by getViewTypeKey.
     */
    private static final Map<String, Integer> viewTypes = new HashMap<>();

    static {
        viewTypes.put("label_album", 1);
        viewTypes.put("label_set", 2);
    }

    /**
     * When false the row menu is always hidden, whatever the multi-select state.
     */
    private final boolean menuEnabled;
    private final Controller controller = Controller.getInstance();

    public SharedLabelAdapter(BaseScreen host, LabelsViewController settings, boolean showMenu) {
        super(null, host, settings);
        menuEnabled = showMenu;
    }

    @NonNull
    private LabelViewHolder createAlbumViewHolder(@NonNull ViewGroup parent) {
        // The thumbnail view is created for the media type reported by the task queue source, so
        // album covers use that type's grid view.
        String mediaType = controller.getTaskQueue().getSource(2048).getLabel2();
        ThumbnailView thumbnail = MediaTypePluginManager.createStreamProvider(host).forMediaType(mediaType).getGridView();

        Context context = parent.getContext();
        View root = LayoutInflater.from(context).inflate(R.layout.lay_shared_album_row, parent, false);
        View view = (View) thumbnail.getThumbnailView();

        SquareRelativeLayout holder = root.findViewById(R.id.shared_album_cover);
        holder.removeAllViews();

        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // This cast requires the plugin's grid view to be a MediaBaseThumbnailView.
        MediaBaseThumbnailView view1 = (MediaBaseThumbnailView) view;
        view1.setImageBackgroundColor(R.color.common_thumbnail_fill_color);
        container.addView(view);
        holder.addView(container);

        return createHolder(thumbnail, root);
    }

    @NonNull
    private LabelViewHolder createSetViewHolder(@NonNull ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.lay_shared_set_row, parent, false);
        // Set rows have no thumbnail, which makes onBindViewHolder skip the cover load for them.
        return createHolder(null, root);
    }

    private void onLabelClick(Label label, View view) {
        settings.onLabelClick(label);
    }

    private boolean onLabelLongClick(Label label, View view) {
        return settings.dispatchLabelLongClick(label);
    }

    @NonNull
    private LabelViewHolder createHolder(ThumbnailView thumbnail, View view) {
        // Both row layouts must contain these ids; the holder is also stored as the root view's
        // tag.
        LabelViewHolder holder = new LabelViewHolder(view);
        holder.label = view.findViewById(R.id.shared_album_lbldescription);
        holder.countView = view.findViewById(R.id.shared_album_lblcount);
        holder.thumbnail = thumbnail;
        holder.menu = view.findViewById(R.id.rowlabel_menu);
        holder.selectedOverlay = view.findViewById(R.id.rowlayout_overlay_selected);
        holder.checkmarkView = view.findViewById(R.id.rowlayout_selected_checkmark);
        view.setTag(holder);
        return holder;
    }

    private void updateSelection(LabelViewHolder holder, boolean selected) {

        if (selected) {
            holder.selectedOverlay.setVisibility(View.VISIBLE);
            holder.checkmarkView.setVisibility(View.VISIBLE);
        } else {
            holder.selectedOverlay.setVisibility(View.GONE);
            holder.checkmarkView.setVisibility(View.GONE);
        }

        // The menu is hidden while multi-selection is active
        if (!menuEnabled) {
            holder.menu.setVisibility(View.GONE);
        } else if (settings.isMultiSelectOn()) {
            // INVISIBLE keeps the menu's space, so the row layout does not change while
            // multi-selection is on.
            holder.menu.setVisibility(View.INVISIBLE);
        } else {
            holder.menu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Runnable createLabelTask(Label label,
            ThumbnailView thumbnailSource, ThumbnailView.ItemToken token) {
        // The thumbnail must be a ThumbnailBitmapView for this cast to succeed.
        return new CoverBitmapTask(label, (ThumbnailBitmapView) thumbnailSource, token);
    }

    @Override
    protected boolean isSelectionDisabled() {
        return true;
    }

    protected LabelThumbnailTask createLoader(ItemViewHolder holder, Label label, ThumbnailView.ItemToken token, int position) {
        // Loader task for the holder's cover, built from the token and position that
        // onBindViewHolder supplies.
        return new PreviewLabelTask(holder.thumbnail, label, token, position);
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {

        Label label = CursorUtils.getLabel(cursor);
        holder.label.setText(label.getName());
        holder.countView.setText(settings.describeLabelItemsDetailed(label));

        // Read again on every bind, so a change in the backup options shows up the next time a row
        // is bound.
        boolean optionEnabled = ServiceProvider.createBackupOptions().isSatisfied();

        bindMenu(label, holder, true, optionEnabled);

        ThumbnailView view = holder.thumbnail;

        // Only album rows have a thumbnail; set rows skip the load.
        if (view != null) {
            ThumbnailView.ItemToken token = view.getItemState(label.getId());
            LabelThumbnailTask task= createLoader(holder, label, token, position);

            scheduleLoad(task);
        }

        holder.itemView.setOnClickListener(v -> onLabelClick(label, v));
        holder.itemView.setOnLongClickListener(v -> onLabelLongClick(label, v));

        long labelId = label.getId();
        // updateSelection runs after bindMenu, so the menu visibility it sets is the one that
        // stays.
        boolean selected = isSelected(labelId);

        updateSelection(holder, selected);
    }

    @Override
    @NonNull
    public LabelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // Example: a label of type gallery makes getItemViewType return 1 and gets an album row
        // here; any other type, null included, gives 2 and a set row.
        if (type == viewTypes.get("label_album")) {
            return createAlbumViewHolder(parent);
        }
        return createSetViewHolder(parent);
    }

    @Override
    public int getItemViewType(int position) {

        // A position the cursor cannot reach, such as one past its row count, fails at once
        // instead of reading a stale row.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        Label label = CursorUtils.getLabel(cursor);

        if ("gallery".equals(label.getLabelType())) {
            return viewTypes.get("label_album");
        }

        return viewTypes.get("label_set");
    }

    @Override
    public CompositeAdapter.ViewTypeKey getViewTypeKey() {
        return new CompositeAdapter.ViewTypeKey(viewTypes);
    }

    public static class LabelViewHolder extends ItemViewHolder {
        TextView countView;
        View selectedOverlay;
        View checkmarkView;

        public LabelViewHolder(View itemView) {
            super(itemView);
        }
    }
}
