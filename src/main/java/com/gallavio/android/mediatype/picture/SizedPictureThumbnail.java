package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.widget.FrameLayout;

import app.dialog.PlatformLocator;

import com.gallavio.util.MediaFolder;

/**
 * Renders a thumbnail in compact size
 */
public class SizedPictureThumbnail extends PictureThumbnail {

    /**
     * Marks are off, and the size comes from getDimension. Subclass overrides of getDimension and
     * setLayoutParams run inside this constructor.
     */
    public SizedPictureThumbnail(Activity activity) {
        super(activity);
        setMarksEnabled(false);
        MediaFolder thumbnailSize = getDimension();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                thumbnailSize.getWidth(), thumbnailSize.getHeight());
        setLayoutParams(params);
    }
    
    /**
     * The default size source is getFolders (thumbnail size); LargePictureThumbnail swaps in getDefaultFolder (preview size).
     */
    protected MediaFolder getDimension() {
        return PlatformLocator.getFormatter().getFolders();
    }
}
