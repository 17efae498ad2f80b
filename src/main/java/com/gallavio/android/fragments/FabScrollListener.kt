/*
 * Shows or hides a floating action button as a RecyclerView scrolls. Any vertical scroll hides the
 * button. When scrolling stops, the button comes back unless the optional supplier returns true. A
 * null supplier, or one that returns false or null, lets the button reappear. Call attach to
 * register the listener.
 */
package com.gallavio.android.fragments

import androidx.recyclerview.widget.RecyclerView
import uk.co.markormesher.android_fab.FloatingActionButton
import functional.BundleSupplier

class FabScrollListener(
    private val fab: FloatingActionButton,
    private val fabVisibilityCondition: BundleSupplier<Boolean>?
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        // This runs only when scrolling has fully stopped and the button is hidden, so show is not
        // called again on a button that is already visible.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && !fab.isShown()) {
            // The comparison with true covers both a null supplier and a null result, and in
            // either case the button is shown.
            if (fabVisibilityCondition?.get() != true) {
                fab.show()
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // A scroll that is purely horizontal (dy of 0) leaves the button alone.
        if (dy != 0 && fab.isShown) {
            // hide when we scroll in any direction
            fab.hide(true)
        }
    }

    /**
     * Removing before adding means calling this twice on the same RecyclerView still registers the
     * listener only once.
     */
    fun attach(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(this);
        recyclerView.addOnScrollListener(this);
    }
}
