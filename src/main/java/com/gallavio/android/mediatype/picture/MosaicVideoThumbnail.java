/*
 * Video thumbnail for the mosaic layout that supplies its own layout and image ids and keeps the
 * measure specs unchanged. It also lets subclasses toggle the play image by routing the change
 * through runOnUi instead of touching the view directly.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.widget.ImageView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.mediatype.video.VideoThumbnail;

/**
 * Renders a thumbnail in grid format
 */
public class MosaicVideoThumbnail extends VideoThumbnail {

    public MosaicVideoThumbnail(Activity activity) {
        super(activity);
    }

    // true hides the play button, false shows it
    private void setPlayButtonVisible(boolean visible) {
        // The layout from getLayoutResourceId must contain this play image id, since the result is
        // used straight away.
        ImageView thumb = findViewById(R.id.videothumbnail_img_play);
        if (visible) {
            thumb.setVisibility(GONE);
        } else {
            thumb.setVisibility(VISIBLE);
        }
    }

    /**
     * Wraps the visibility change in runOnUi; the flag keeps the meaning given for
     * setPlayButtonVisible.
     */
    protected void updatePlayButtonVisibility(boolean visible) {
        runOnUi(() -> setPlayButtonVisible(visible));
    }

    @Override
    protected int[] squareMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[] { widthMeasureSpec, heightMeasureSpec };
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb_mosaic;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwvideo_mosaic_thumbnail;
    }
}
