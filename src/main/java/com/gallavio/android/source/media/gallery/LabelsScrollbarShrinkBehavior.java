package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Scrollbar behavior whose offset also accounts for the album details header above the list.
 */
public class LabelsScrollbarShrinkBehavior extends ScrollbarShrinkingBehavior {

    public LabelsScrollbarShrinkBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int computeMarginOffset(int offset) {
        int offsetPx = Math.abs(offset);
        // Space below the album details once the toolbar height and the scroll offset are taken off
        View albumDetailsView = coordinatorLayout.findViewById(R.id.album_details);
        if (albumDetailsView != null) {
            // Example: details 600px, toolbar 150, offset -100 gives 600 - 150 - 100 = 350.
            // Scrolling further would make the result negative, so it is clamped at zero.
            return Math.max(0, albumDetailsView.getHeight() - toolbarHeight - offsetPx);
        } else {
            // Without album details, the absolute offset is passed through.
            return offsetPx;
        }
    }

    static int getAdjustedOffset(LabelsScrollbarShrinkBehavior behavior, int offset) {
        return behavior.computeMarginOffset(offset);
    }

    @Override
    protected OffsetListener createOffsetListener() {
        return new LabelsOffsetListener();
    }

    protected class LabelsOffsetListener extends OffsetListener {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            // The superclass takes the absolute value, so a negative result is stored as positive.
            // Example: 600 - 150 - 500 = -50 is clamped to 0 before it reaches the superclass.
            super.onOffsetChanged(appBarLayout, computeMarginOffset(offset));
        }
    }
}
