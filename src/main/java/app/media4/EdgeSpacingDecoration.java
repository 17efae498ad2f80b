/*
 * Pads RecyclerView items horizontally: the first item gets a left inset and the normal right gap,
 * the last gets its own right gap, and all others get the normal right gap.
 */
package app.media4;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {
    private int firstItemLeft;
    private int itemRight;
    private int lastItemRight;

    public EdgeSpacingDecoration(int firstItemLeft, int itemRight, int lastItemRight) {
        this.firstItemLeft = firstItemLeft;
        this.itemRight = itemRight;
        this.lastItemRight = lastItemRight;
    }

    /**
     * Sides not set here keep their incoming values. With a single item, position 0 is also the
     * last, so the first branch wins and it gets itemRight, not lastItemRight.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        int position = recyclerView.getChildAdapterPosition(view);
        int lastPosition = recyclerView.getAdapter().getItemCount() - 1;
        if (position == 0) {
            outRect.left = this.firstItemLeft;
            outRect.right = this.itemRight;
        } else if (position == lastPosition) {
            outRect.right = this.lastItemRight;
        } else {
            outRect.right = this.itemRight;
        }

    }
}
