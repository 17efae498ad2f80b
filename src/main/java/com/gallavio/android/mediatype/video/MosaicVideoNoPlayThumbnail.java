/*
 * Mosaic video thumbnail for previews, with marks off and the play image hidden once the image
 * view has been created.
 */
package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.widget.ImageView;

import com.gallavio.android.mediatype.picture.MosaicVideoThumbnail;

/**
 * Mosaic video thumbnail with the play button hidden and no marks
 */
public class MosaicVideoNoPlayThumbnail extends MosaicVideoThumbnail {

    public MosaicVideoNoPlayThumbnail(Activity activity) {
        super(activity);
        setMarksEnabled(false);
    }

    @Override
    protected ImageView createImageView(Activity activity) {
        ImageView view = super.createImageView(activity);
        // Passing true sets the play image to GONE, after the base class has built the image view.
        updatePlayButtonVisibility(true);
        return view;
    }
}
