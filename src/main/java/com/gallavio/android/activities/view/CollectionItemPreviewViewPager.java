/*
 * A ViewPager for collection item previews that asks the CollectionPagerAdapter for the fragment
 * at the current position to learn whether its image is zoomed, and changes the scroll check while
 * it is. The constructor fixes a page margin of 50, which onSizeChanged subtracts from the widths
 * it hands to the base class.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.activities.CollectionItemPreviewFragment;

import app.gallery.CollectionPagerAdapter;

public class CollectionItemPreviewViewPager extends ViewPager {

    public CollectionItemPreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With this margin a width of 1080 reaches the base class as 1030 in onSizeChanged.
        setPageMargin(50);
    }

    protected boolean isCurrentImageZoomed() {
        CollectionItemPreviewFragment fragment = getCurrentCollectionItemPreviewFragment();
        return fragment != null ? fragment.isImageZoomed() : false;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // While zoomed it reports that no child can scroll and skips the base check; otherwise the
        // standard check decides.
        if (isCurrentImageZoomed()) {
            return false;
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    public CollectionItemPreviewFragment getCurrentCollectionItemPreviewFragment() {
        // The casts assume a CollectionPagerAdapter whose fragment at the current position is a
        // CollectionItemPreviewFragment.
        CollectionPagerAdapter adapter = (CollectionPagerAdapter) getAdapter();
        if (adapter != null) {
            return (CollectionItemPreviewFragment) adapter.getOrCreateFragment(getCurrentItem());
        } else {
            return null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both new and old widths drop by the margin; heights are unchanged.
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
    }
}
