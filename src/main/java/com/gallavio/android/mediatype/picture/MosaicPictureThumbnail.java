/*
 * Picture thumbnail for the mosaic layout that swaps in the mosaic layout and image view ids and
 * passes the measure specs through without change.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;

import com.ethiotelecom.androidsync.R;

/**
 * Renders a thumbnail in grid format
 */
public class MosaicPictureThumbnail extends PictureThumbnail {
    public MosaicPictureThumbnail(Activity activity) {
        super(activity);
    }

    /**
     * Returns the incoming width and height specs untouched, so the parent's specs are kept
     * exactly as given.
     */
    @Override
    protected int[] squareMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[] { widthMeasureSpec, heightMeasureSpec };
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb_mosaic;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwpicture_mosaic_thumbnail;
    }
}
