/*
 * A ViewPager for media item pages that asks the MediaItemPagerAdapter for the fragment at the
 * current position to learn whether its image is zoomed, and changes the scroll check while it is.
 * Touch interception errors are logged instead of thrown. Sizes reach the base class reduced by
 * the page margin.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.android.activities.MediaItemPagerAdapter;
import com.gallavio.util.Logger;

public class BasicSourceHolderViewPager extends ViewPager {

    public BasicSourceHolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected boolean isCurrentImageZoomed() {
        SourceHolderFragment fragment = getCurrentSourceHolderFragment();
        // No adapter, or no fragment at the current position, counts as not zoomed.
        return fragment != null ? fragment.isImageZoomed() : false;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // While zoomed it reports that no child can scroll by dx and skips the base check of the
        // child views; otherwise the standard ViewPager check decides.
        if (isCurrentImageZoomed()) {
            return false;
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    public SourceHolderFragment getCurrentSourceHolderFragment() {
        // The cast assumes any adapter set on this pager is a MediaItemPagerAdapter; another
        // adapter type throws ClassCastException here.
        MediaItemPagerAdapter adapter = (MediaItemPagerAdapter) getAdapter();
        if (adapter != null) {
            return adapter.getFragment(getCurrentItem());
        } else {
            return null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any exception from the base interception is logged, and the method then returns false,
        // so that event is not intercepted.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            // The message is passed as a supplier, so the string is only built if the logger asks
            // for it.
            Logger.errorWithCause("BasicSourceHolderViewPager", () -> touchExceptionMessage(), e);
        }
        return false;
    }

    private static String touchExceptionMessage() {
        return "Catched touch exception";
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only widths are reduced by the page margin; heights pass through. Nothing here sets a
        // margin, so with ViewPager's default of 0 the sizes are unchanged.
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
    }
}
