/*
 * Compact audio thumbnail that shows no bitmap. It draws a cover with two vertical lines tinted by
 * a colour derived from the track's size. createImageView inflates vwaudiolabelcover, keeps the
 * cover and line views, adds the layout through the activity's UI thread and returns the cover.
 * attachItemHandle computes the colour from the controller's customization and posts the tints,
 * which apply only while the token is null or active. Because showBitmap and setHighlighted are
 * empty, only those tints change what is shown.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.ThumbnailView.ItemToken;

public class AudioLabelView extends MediaBaseThumbnailView {

    private ImageView coverView;
    private ImageView verticalLine1;
    private ImageView verticalLine2;

    public AudioLabelView(Activity activity) {
        super(activity);
        setMarksEnabled(false);
    }

    private void addCoverView(View view) {
        addView(view);
    }

    /**
     * SRC fills the line backgrounds with the colour outright, and SRC_IN tints only the opaque
     * pixels of the indicator layer inside the cover's LayerDrawable.
     */
    private void applyColorFilters(ItemToken token, int color) {
        if (token == null || token.isActive()) {
            verticalLine1.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
            verticalLine2.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
            LayerDrawable layerDrawable = (LayerDrawable) coverView.getBackground();
            Drawable drawable = layerDrawable.findDrawableByLayerId(
                    R.id.audio_color_indicator);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void attachItemHandle(final CollectionItem item, final ItemToken token) {
        super.attachItemHandle(item, token);

        long audioTrackSize = item.getSize();
        // The colour comes from the controller's customization, whereas ArtistRowView and
        // MusicTrackThumbnailView read it from AppInitializer storage.
        int color = Controller.getInstance()
                .getCustomization()
                .getTrackIconColor(audioTrackSize);
        runOnUi(() -> applyColorFilters(token, color));
    }

    @Override
    public void showBitmap(ItemToken token) {

    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    @Override
    public void setHighlighted(boolean b) {

    }

    @Override
    protected ImageView createImageView(Activity activity) {
        // The layout is inflated with a null parent, so the layout params of its root element are
        // not applied when it is added.
        View coverLayout = LayoutInflater.from(getContext())
                .inflate(R.layout.vwaudiolabelcover, null);
        coverView = coverLayout.findViewById(R.id.audiothumb_imgcover);
        verticalLine1 = coverLayout.findViewById(R.id.audiothumb_vertical_line1);
        verticalLine2 = coverLayout.findViewById(R.id.audiothumb_vertical_line2);
        activity.runOnUiThread(() -> addCoverView(coverLayout));
        return coverView;
    }
}
