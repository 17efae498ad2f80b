package com.gallavio.android.source.media.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds the same spacing on all four sides of each item that has a layout position.
 */
public class UniformSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public UniformSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                   RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        if (position < 0) return;
        // Neighbouring items each add their own side, so the gap between two items is twice the
        // spacing, while the list's outer edges get one spacing.
        outRect.top = spacing;
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;
    }
}
