/*
 * Sets each grid cell's offsets from its adapter position and column count: neighbouring columns
 * split the gap so both sides add up to spacing, rows get verticalSpacing below, and outer edges
 * take the insets, which stay zero until setInsets is called.
 */
package app.media4;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid item decoration.
 */
public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	private int spacing;
	private int verticalSpacing;
	private int spanCount;
	private int insetLeft, insetTop, insetRight, insetBottom;

	public GridSpacingDecoration(int spacing, int verticalSpacing, int spanCount) {
		this.spacing = spacing;
		this.verticalSpacing = verticalSpacing;
		this.spanCount = spanCount;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		final int position = parent.getChildAdapterPosition(view);
		final int count = parent.getAdapter().getItemCount();

		// index of the last row; items before it get vertical spacing below
		final int lastRow = (count - 1) / spanCount;
		final int column = position % spanCount;
		if (column > 0) {
			// With spacing 30 and spanCount 3, column 1 gets left 10 and column 2 gets left 20;
			// paired with rights of 20 and 10 below, each inner gap totals 30.
			outRect.left = spacing * column / spanCount;
		} else {
			outRect.left = insetLeft;
		}
		if (column < spanCount - 1) {
			outRect.right = spacing - (spacing * (column + 1) / spanCount);
		} else {
			outRect.right = insetRight;
		}
		if (position >= spanCount) {
			outRect.top = 0;
		} else {
			outRect.top = insetTop;
		}
		// With count 7 and spanCount 3, lastRow is 2, so positions 0 to 5 get verticalSpacing and
		// position 6 gets insetBottom.
		if (position < (lastRow * spanCount)) {
			outRect.bottom = verticalSpacing;
		} else {
			outRect.bottom = insetBottom;
		}
	}

	/**
	 * Sets the insets around the grid.
	 */
	public void setInsets(int left, int top, int right, int bottom) {
		insetLeft = left;
		insetTop = top;
		insetRight = right;
		insetBottom = bottom;
	}
}
