/*
 * Static helpers for measuring views in screen coordinates and for walking view trees. Both
 * measuring methods fill one shared two-element buffer through getLocationOnScreen and read it
 * straight back. The tree walkers are extension functions on View.
 */
package ly.img.android.pesdk.ui.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import androidx.annotation.IdRes

import ly.img.android.pesdk.backend.model.chunk.RectRecycler

object ViewUtils {
    /**
     * Holds x at index 0 and y at index 1 after each getLocationOnScreen call.
     */
    private val locationBuffer = IntArray(2)

    /** Returns the view's on-screen Y position without its translation, or 0 for no view. */
    @JvmStatic
    fun getScreenY(view: View?): Float {
        return view?.let {
            view.getLocationOnScreen(locationBuffer)
            // Removing translationY gives the position before translation. For example, a view
            // drawn at screen y 300 and shifted down by 40 gives 260.
            locationBuffer[1] - view.translationY
        } ?: 0f
    }

    /** Returns the view's on-screen bounds, clipped to the window's visible display frame. */
    @JvmStatic
    fun getVisibleRect(view: View): Rect {
        view.getLocationOnScreen(locationBuffer)
        val rect = RectRecycler.obtainBounds(
            locationBuffer[0],
            locationBuffer[1],
            locationBuffer[0] + view.width,
            locationBuffer[1] + view.height
        )

        RectRecycler.obtain().let {
            view.getWindowVisibleDisplayFrame(it)
            // Rect.intersect clips rect in place. If the two rects do not overlap, it returns
            // false and leaves rect unchanged.
            rect.intersect(it)
            RectRecycler.recycle(it)
        }
        return rect
    }

    /**
     * Each child is passed to action before its own descendants. With recursive false, only direct
     * children are visited. A receiver that is not a ViewGroup never triggers action.
     */
    fun View.forEachView(recursive: Boolean = true, action: (view: View) -> Unit) {
        if (this is ViewGroup) {
            for (i in 0 until childCount) {
                val childView = getChildAt(i)
                action(childView)
                if (recursive) {
                    childView.forEachView(action = action)
                }
            }
        }
    }

    fun View.findAncestorViewById(@IdRes id: Int): View? {
        // Searches the parent's whole subtree, which includes this view and its siblings, then
        // climbs one level at a time. It returns null once the parent is not a View.
        val parentView = this.parent as? View ?: return null
        return parentView.findViewById<View>(id)
            ?: if (parentView != this) {
                parentView.findAncestorViewById(id)
            } else {
                null
            }
    }
}
