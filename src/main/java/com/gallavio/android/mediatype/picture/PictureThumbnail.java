/*
 * Base picture thumbnail on SelectableThumbnailView that names the layout, image view id and
 * selection overlay layout the base class asks for, and returns -1 for the fixed image id and 0
 * for the placeholder id.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.source.media.SelectableThumbnailView;

public class PictureThumbnail extends SelectableThumbnailView {
    public PictureThumbnail(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwpicturethumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    @Override
    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlaygallery;
    }
}
