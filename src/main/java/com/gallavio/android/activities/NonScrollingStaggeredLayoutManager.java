package com.gallavio.android.activities;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * The constructor arguments go straight to StaggeredGridLayoutManager; only T1 is overridden.
 */
class NonScrollingStaggeredLayoutManager extends StaggeredGridLayoutManager {

    public NonScrollingStaggeredLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    // Overrides the layout manager check so that it always answers false
    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
