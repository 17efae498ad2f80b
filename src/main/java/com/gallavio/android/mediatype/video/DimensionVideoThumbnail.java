/*
 * Video thumbnail that turns marks off, sets FrameLayout params that fill its parent in both
 * directions, and passes measure specs through unchanged so the parent's full size is kept.
 */
package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Renders a video thumbnail filling its parent, without marks
 */
public class DimensionVideoThumbnail extends VideoThumbnail {

    public DimensionVideoThumbnail(Activity activity) {
        super(activity);

        setMarksEnabled(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
    }

    @Override
    protected int[] squareMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[] { widthMeasureSpec, heightMeasureSpec };
    }
}
