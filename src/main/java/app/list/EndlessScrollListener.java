/*
 * Calls onLoadMore when scrolling brings the last visible item within visibleThreshold positions
 * of the list end, for paging data into a RecyclerView. onScrolled compares the layout manager's
 * item count with previousTotal. Growth means the requested page arrived and clears loading, and
 * another onLoadMore can fire only while loading is false, which then sets it again. reset returns
 * to the starting state for a new data set.
 */
package app.list;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private final RecyclerView.LayoutManager layoutManager;
    private final int visibleThreshold;

    /**
     * Item count recorded when the last load completed. It is lowered when the list shrinks.
     */
    private int previousTotal = 0;

    /**
     * True while a page is awaited. It starts as true, so the first item count above zero clears
     * it.
     */
    private boolean loading = true;

    public EndlessScrollListener(LinearLayoutManager layoutManager, int visibleThreshold) {
        this.layoutManager = layoutManager;
        this.visibleThreshold = visibleThreshold;
    }

    private int getLastVisiblePosition() {
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager sgm = (StaggeredGridLayoutManager) layoutManager;
            int[] lastVisibleItemPositions = sgm.findLastVisibleItemPositions(null);
            // get maximum element within the list
            return findMaxPosition(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return 0;
    }

    /**
     * Seeds max with the first element, so an array of only negative positions returns its largest
     * value as is. [3, 7, 5] gives 7, and an empty array gives 0.
     */
    private int findMaxPosition(int[] lastVisibleItemPositions) {
        // get maximum element within the list
        int max = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                max = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > max) {
                max = lastVisibleItemPositions[i];
            }
        }
        return max;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItem = getLastVisiblePosition();

        // A shrunken list lowers the baseline so that later growth is detected, and an emptied
        // list goes back to waiting for data.
        if (totalItemCount < previousTotal) {
            previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // Example: with a threshold of 5, 20 items and last visible position 15, 15 + 5 >= 20
        // triggers onLoadMore once. It cannot fire again until the count exceeds 20.
        if (!loading && ((lastVisibleItem + visibleThreshold) >= totalItemCount)) {
            onLoadMore();
            loading = true;
        }
    }

    /**
     * Call this when the data set is replaced, so the next non-empty count is taken as a completed
     * load.
     */
    public void reset() {
        previousTotal = 0;
        loading = true;
    }

    public abstract void onLoadMore();
}
