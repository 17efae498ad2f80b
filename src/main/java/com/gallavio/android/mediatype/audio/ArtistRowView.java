/*
 * Shows one artist as a list row. createImageView inflates lay_artist_row, keeps the title,
 * subtitle, cover and two line views, adds the row on the UI thread and returns the cover as the
 * image view. For audio items, attachItemHandle takes the artist name and the track count from the
 * controller's cursor. When the name is null, empty or "UNDEFINED", it uses the localized
 * various-artists label and a database count of tracks without an artist instead. It then picks a
 * colour from the item size and posts the text and tints to the UI thread.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.ArtistFullController;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.collection.AudioCollectionItem;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.view.ThumbnailView.ItemToken;
import com.gallavio.util.Logger;

import com.gallavio.client.storage.Table;

public class ArtistRowView extends MediaBaseThumbnailView {

    /**
     * The constructor casts its argument, so any FullSourceViewController other than an
     * ArtistFullController throws ClassCastException.
     */
    private final ArtistFullController browserFragment;

    private ImageView verticalLine1;
    private ImageView verticalLine2;
    private ImageView coverView;
    private TextView titleView;
    private TextView subtitleView;

    public ArtistRowView(Activity activity, FullSourceViewController browserFragment) {
        super(activity);
        setMarksEnabled(false);
        this.browserFragment = (ArtistFullController) browserFragment;
    }

    // Counts the tracks whose artist is missing or empty
    private long getCountOfItemsWithNull() {
        long tracksCount = 0L;
        Table databaseHelper = browserFragment.getTable();
        try (Cursor cursor = (Cursor) databaseHelper.searchRecordsAsObject(null, null,
                "(\"trackArtist\" IS NULL) OR (\"trackArtist\" IS ?)",
                new String[]{""},
                databaseHelper.getName(), null,
                null, null, null, false)) {
            tracksCount = cursor.getCount();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return tracksCount;
    }

    private Cursor getCursor() {
        return browserFragment.getCursor();
    }

    private long getItemsCount() {
        try {
            // Reads column 2 of the cursor's current row as the track count, so it depends on
            // where the cursor is positioned when attachItemHandle runs. An IllegalStateException
            // from the cursor yields 0.
            return getCursor().getLong(2);
        } catch (IllegalStateException e) {
            return 0L;
        }
    }

    private void addRowView(View v) {
        addView(v);
    }

    private void applyRow(ItemToken token, String title, String subtitle, int color) {
        // A null token always applies. A non-null token applies only while it is active, so
        // updates for a token that is no longer active are dropped.
        if (token == null || token.isActive()) {
            titleView.setText(title);
            subtitleView.setText(subtitle);
            // SRC replaces the line backgrounds entirely with the colour, while SRC_IN below tints
            // only the opaque pixels of the audio_color_indicator layer.
            verticalLine1.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
            verticalLine2.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
            LayerDrawable layerDrawable = (LayerDrawable) coverView.getBackground();
            Drawable drawable = layerDrawable.findDrawableByLayerId(
                    R.id.audio_color_indicator);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void bindRow(String title, String subtitle, ItemToken token, int color) {
        runOnUi(() -> applyRow(token, title, subtitle, color));
    }

    @Override
    public void attachItemHandle(final CollectionItem e, final ItemToken token) {
        super.attachItemHandle(e, token);
        if (e instanceof AudioCollectionItem) {
            String artistName = ((AudioCollectionItem) e).getArtist();
            long songsAmount = getItemsCount();
            if (artistName == null || artistName.isEmpty() ||
                    "UNDEFINED".equals(artistName)) {
                artistName = Controller.getInstance().getStorage()
                        .getString("artists_row_various_artists");
                songsAmount = getCountOfItemsWithNull();
            }
            int color = AppInitializer.fromContext(
                            getContext())
                    .getStorage()
                    .getTrackIconColor(e.getSize());

            String songsTitle = Controller.getInstance().getStorage().getQuantityString(
                    "artists_row_track_amount", (int) songsAmount);

            bindRow(artistName, songsTitle, token, color);
        }
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.img_placeholder_audiotrackthumbcover;
    }

    @Override
    public void setHighlighted(boolean b) {
    }

    @Override
    protected ImageView createImageView(Activity activity) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View rowView = layoutInflater.inflate(R.layout.lay_artist_row, null, false);
        titleView = rowView.findViewById(R.id.two_lines_row_lbl_title);
        subtitleView = rowView.findViewById(R.id.two_lines_row_lbl_subtitle);
        coverView = rowView.findViewById(R.id.musictrack_imgcover);
        verticalLine1 = rowView.findViewById(R.id.audiothumb_vertical_line1);
        verticalLine2 = rowView.findViewById(R.id.audiothumb_vertical_line2);
        runOnUi(() -> addRowView(rowView));
        return coverView;
    }
}
