/*
 * Preview thumbnail for a music track. After the base class attaches the item, it posts to the UI
 * thread a background colour for the fixed image, derived from the item's size. The colour is set
 * only for AudioCollectionItem instances and only while the token is null or active. Selection
 * marks are then refreshed.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.widget.ImageView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.SelectableThumbnailView;
import com.gallavio.client.collection.AudioCollectionItem;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.ui.view.ThumbnailView.ItemToken;

public class MusicTrackThumbnailView extends SelectableThumbnailView {

    public MusicTrackThumbnailView(Activity activity) {
        super(activity);
        this.setMarksEnabled(false);
    }

    private void setItemInternal(final CollectionItem item) {
        if (item instanceof AudioCollectionItem) {
            setColorFromSize((item.getSize()));
        }
    }

    private void applyItem(ItemToken token, final CollectionItem item) {
        if (token == null || token.isActive()) {
            setItemInternal(item);
        }
    }

    @Override
    public void attachItemHandle(final CollectionItem item, final ItemToken token) {
        super.attachItemHandle(item, token);
        runOnUi(() -> applyItem(token, item));
        // This runs straight away, so the marks can be refreshed before the posted colour update
        // executes.
        refreshMarks();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwmusicthumbnail_operation;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.musicthumbnail_fixedimgthumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return -1;
    }

    /**
     * The colour is looked up through AppInitializer storage by size. If the layout has no fixed
     * image view, the colour is computed but not applied.
     */
    public void setColorFromSize(Long size) {
        ImageView vwFixed = findViewById(
                getThumbnailFixedImageResourceId());
        int color = AppInitializer.fromContext(
                        getContext())
                .getStorage()
                .getTrackIconColor(size);
        if (vwFixed != null) {
            vwFixed.setBackgroundColor(color);
        }
    }
}
