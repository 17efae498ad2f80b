/*
 * Pager that sets a 50-pixel page margin and registers itself as its own page change listener.
 * Only the scroll callback does work, and the other two callbacks are empty.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class SourceHolderViewPager extends BasicSourceHolderViewPager implements ViewPager.OnPageChangeListener {

    private ViewPager.OnPageChangeListener pageChangeListener;

    private boolean dispatchingPageScrolled;

    public SourceHolderViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setPageMargin(50);
        pageChangeListener = this;

        this.setOnPageChangeListener(this);
    }

    public ViewPager.OnPageChangeListener getOnPageScrollListener() {
        return pageChangeListener;
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // The flag guards against re-entry. ViewPager's onPageScrolled dispatches to registered
        // listeners, and this one is among them, so without the flag the call would recurse. The
        // finally block clears it even if the call throws.
        if (dispatchingPageScrolled) {
            return;
        }
        dispatchingPageScrolled = true;
        try {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        } finally {
            dispatchingPageScrolled = false;
        }

    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageSelected(final int position) {
    }

}
