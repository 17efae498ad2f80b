package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.dialog.PlatformLocator;

import com.gallavio.util.MediaFolder;

/**
 * Renders a thumbnail filling its parent, without border
 */
public class LargePictureThumbnail  extends SizedPictureThumbnail {
    public LargePictureThumbnail(Activity activity) {
        super(activity);
    }

    /**
     * This runs from the SizedPictureThumbnail constructor, before this class's own fields are
     * set. It must not rely on instance state.
     */
    @Override
    protected MediaFolder getDimension() {
        return PlatformLocator.getFormatter().getDefaultFolder();
    }

    @Override
    protected int[] squareMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs pass through unchanged, so the view is not forced square.
        return new int[] { widthMeasureSpec, heightMeasureSpec };
    }

    @Override
    protected Drawable loadDefaultBorder(Context application) {
        return null;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The given sizes are ignored and the view always fills its parent. This also replaces
        // the sized params set by the parent constructor; a list's params keep their own type.
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        super.setLayoutParams(params);
    }
}
