package com.gallavio.android.source.media.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces grid cells so that neighbouring cells end up a full spacing apart: each cell takes half
 * the spacing on its left and right and a full spacing below, and only the first row also gets one
 * on top.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // The layout manager must be a GridLayoutManager, or this cast throws.
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int position = parent.getChildLayoutPosition(view);

        // A view with no layout position (NO_POSITION, -1) gets no offsets.
        if (position < 0) return;

        // Example: with 3 spans, positions 0 to 2 make up the first row and get top spacing.
        if (position / spanCount == 0)
            outRect.top = spacing;

        // With an odd spacing the halves round down. Example: a spacing of 7 gives 3 per side, so
        // the gap between two cells is 6.
        outRect.left = spacing / 2;
        outRect.right = spacing / 2;
        outRect.bottom = spacing;
    }
}
