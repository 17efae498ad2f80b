/*
 * Binds album cards for a list driven by the inherited cursor, pairing each card with a thumbnail
 * view chosen for the source's media type. onCreateViewHolder builds the card and its holder.
 * onBindViewHolder fills the name, menu, thumbnail load and click handling, then loadAlbumDetails
 * shows any cached name, date and item-count text and starts an AlbumDetailLoader thread. That
 * loader computes the date range and count off the main thread and stores them in the three maps
 * keyed by label id. It then posts a main-thread update that touches the holder only if it still
 * shows the same label, so the maps act as a cache that later binds of the same label read first.
 */
package app.gallery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.ActionMenuView;

import analytics.AnalyticsManager;
import app.display.BaseScreen;
import app.localization.MessageResolver;
import app.android.CursorUtils;
import media.plugin.MediaTypePluginManager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.altarel.IMP.ui.view.SquareRelativeLayout;
import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.FlashbackTitleBuilder;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.ThumbnailView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AlbumsAdapter extends LabelSuggestionAdapter {

    private final boolean showDates;
    private final boolean showItemCounts;

    /**
     * Caches keyed by label id: loader threads write them and the main thread reads them, which is
     * why the constructor wraps each one in a synchronized map.
     */
    private final Map<Long, String> albumNames;
    private final Map<Long, String> dateRepresentations;
    private final Map<Long, String> itemCountTexts;

    public AlbumsAdapter(BaseScreen hostView, LabelsViewController controller, BaseSource source,
                         boolean showDates, boolean showItemCounts) {
        super(hostView, controller, source);
        this.showDates = showDates;
        this.showItemCounts = showItemCounts;

        albumNames = Collections.synchronizedMap(new HashMap<>());
        dateRepresentations = Collections.synchronizedMap(new HashMap<>());
        itemCountTexts = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Records the analytics event and returns false, so the click is not consumed and the menu's
     * normal handling still runs.
     */
    private static boolean onPlayMontageClicked(MenuItem item) {
        AnalyticsManager.monitor.trackEvent(Event.MOVIE_PLAY_FROM_COVER_ALBUM);
        return false;
    }

    /**
     * Looks up the card's text, date and menu views by id and tags the item view with the holder,
     * so the holder can be recovered from the view later.
     */
    @NonNull
    private AlbumViewHolder createHolder(ThumbnailView thumbnailView, View itemView) {
        final AlbumViewHolder holder = new AlbumViewHolder(itemView);

        holder.label = (TextView) itemView.findViewById(R.id.cover_txt_album_name);
        holder.itemCountText = (TextView) itemView.findViewById(R.id.cover_txt_items_share);
        holder.thumbnail = thumbnailView;
        holder.menu = (ActionMenuView) itemView.findViewById(R.id.rowlabel_menu);
        holder.dateText = (TextView) itemView.findViewById(R.id.cover_txt_album_date);

        itemView.setTag(holder);

        return holder;
    }

    @Override
    protected Runnable createLabelTask(Label label, ThumbnailView thumb, ThumbnailView.ItemToken token) {
        return new LabelsAdapter.CoverBitmapTask(label, (ThumbnailBitmapView) thumb, token);
    }

    @Override
    protected int getLoadMode() {
        return 2;
    }

    /**
     * Wraps the host in the white dropdown-menu theme; a new wrapper is created on every call.
     */
    @Override
    protected Context getContext() {
        return new ContextThemeWrapper((Context) host, R.style.common_dropdown_menu_white);
    }

    @Override
    protected void bindMenu(Label label, ItemViewHolder holder, boolean showDates, boolean showItemCounts) {
        super.bindMenu(label, holder, showDates, showItemCounts);

        // Any custom menu item logic to add
        holder.menu.getMenu()
                .findItem(R.id.menu_label_play_montage)
                .setOnMenuItemClickListener(AlbumsAdapter::onPlayMontageClicked);

    }

    @Override
    protected LabelsAdapter<ItemViewHolder>.LabelThumbnailTask createBinding(ItemViewHolder holder, Label label, ThumbnailView.ItemToken token, int position) {
        return new LabelsAdapter.PreviewLabelTask(holder.thumbnail, label, token, position);
    }

    /**
     * Shows whatever an earlier loader cached for this label before the new background load
     * finishes, so a rebound card does not sit on stale text. Each field is set only when its map
     * has an entry; otherwise the plain name set in onBindViewHolder stays.
     */
    protected void loadAlbumDetails(AlbumViewHolder holder, Label label) {
        if (albumNames.containsKey(label.getId())) {
            holder.label.setText(albumNames.get(label.getId()));
        }

        // The date view can be null when the inflated layout has no view with that id, so it is
        // checked both here and in the loader.
        if (dateRepresentations.containsKey(label.getId()) && holder.dateText != null) {
            holder.dateText.setText(dateRepresentations.get(label.getId()));
        }

        if (itemCountTexts.containsKey(label.getId())) {
            holder.itemCountText.setText(itemCountTexts.get(label.getId()));
        }

        // Starts a new thread on every bind; its results reach the holder only through
        // updateHolderIfSame on the main thread.
        new Thread(new AlbumDetailLoader(label, holder, source)).start();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int i) {
        AlbumViewHolder hi = (AlbumViewHolder) holder;
        // Reads the label from the inherited cursor's current row.
        Label label = CursorUtils.getLabel(cursor);
        hi.label.setText(label.getName());
        // AlbumDetailLoader compares against itemId before writing, so it must be set before
        // loadAlbumDetails starts a loader.
        hi.itemId = label.getId();

        // Attach a menu
        bindMenu(label, hi, showDates, showItemCounts);

        // Add a task to the manager to load stuff
        scheduleLoad(createBinding(hi, label, hi.thumbnail.getItemState(label.getId()), i));

        // Add a click listener to the item view
        attachClickListener(hi.itemView, label);

        loadAlbumDetails(hi, label);
    }

    @NonNull
    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Asks the plugin provider for the grid thumbnail view that matches the source's media
        // type, so the card hosts whatever view that type supplies.
        ThumbnailView tv = MediaTypePluginManager.createStreamProvider(host)
                .forMediaType(source.getLabel2())
                .getGridView();
        Context context = parent.getContext();

        View createdThumbnail = (View) tv.getThumbnailView();

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_albums_card, parent, false);
        SquareRelativeLayout coverLayout = v.findViewById(R.id.rowalbum_cover);
        // Clears whatever the inflated layout placed in the cover area, so that the plugin
        // thumbnail becomes its only child, wrapped in a frame that fills it.
        coverLayout.removeAllViews();

        FrameLayout thumbContainer = new FrameLayout(context);
        FrameLayout.LayoutParams fmlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        thumbContainer.setLayoutParams(fmlp);
        ((MediaBaseThumbnailView) createdThumbnail).setImageBackgroundColor(R.color.common_thumbnail_fill_color);

        thumbContainer.addView(createdThumbnail);
        coverLayout.addView(thumbContainer);

        return createHolder(tv, v);
    }

    /**
     * Captures the label, holder and label id at bind time. run executes on a background thread,
     * and the holder is written only on the main thread after the id check.
     */
    public class AlbumDetailLoader implements Runnable {

        private final Label label;
        private final AlbumViewHolder holder;
        private final BaseSource labelSource;
        private final long labelId;
        private final MessageResolver settings;

        public AlbumDetailLoader(Label label, AlbumViewHolder holder, BaseSource labelSource) {
            this.label = label;
            this.holder = holder;
            this.labelSource = labelSource;
            this.labelId = label.getId();
            this.settings = Controller.getInstance()
                    .getStorage();
        }

        private void updateHolderIfSame() {
            // Make sure the view holder didn't
            // get recycled for another object,
            // since we're executing on background threads.
            if (label.getId() == holder.itemId && labelId == holder.itemId) {

                if (holder.dateText != null) {
                    holder.dateText.setText(label.getDateRepresentation());
                }
                // Reads the count text back from the map that run filled just before posting this
                // update.
                holder.itemCountText.setText(itemCountTexts.get(labelId));
                // For a flashback-origin label the name is replaced with a built title, which is
                // also cached in albumNames so later binds show it at once.
                if ("flashback".equals(label.getOrigin())) {
                    String title = new FlashbackTitleBuilder(settings, System::currentTimeMillis)
                            .buildTitle(label);
                    holder.label.setText(title);
                    albumNames.put(labelId, title);
                }
            }
        }

        private void postToMain(Runnable runnable) {
            // A handler on the main looper makes the posted runnable run on the UI thread, where
            // view updates are allowed.
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(runnable);
        }

        protected void scheduleUpdate() {
            postToMain(this::updateHolderIfSame);
        }

        @Override
        public void run() {
            // buildDateRange runs first because getDateRepresentation reads the range it computes.
            // Both results are stored before the update is posted, so the main thread finds them
            // in the maps.
            label.buildDateRange(labelSource);

            dateRepresentations.put(labelId, label.getDateRepresentation());

            itemCountTexts.put(labelId, label.getLabelItemsAndState(settings, true));

            scheduleUpdate();
        }
    }
}
