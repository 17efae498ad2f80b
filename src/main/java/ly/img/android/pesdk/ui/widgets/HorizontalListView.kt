/*
 * Configures a RecyclerView as a horizontal strip with its own layout manager, optional item
 * animations, damped flings, and fixed-speed or centered smooth scrolling. The constructor
 * installs an EmptyAdapter, reads the animated attribute and attaches an inner
 * LinearLayoutManager. That manager's layout-complete hook lets scrollItemToVisibleArea defer
 * itself until the first layout. On Android Q and later, every layout excludes the system gesture
 * zones at both edges. Detaching swaps in an EmptyAdapter, and touch handling drops multi-pointer
 * events and events whose time equals the shared lastEventTime.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Insets
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import itemanimation.ListItemAnimator

import widgetresources.WidgetStyleables

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.abstracts.PesdkRecyclerView
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.EmptyAdapter

/**
 * Custom HorizontalListView that uses a LinearLayoutManager instead of just referencing to a RecyclerView.
 *
 *
 * **XML Attribute**
 *
 * @lyAttr animated: weather the recycler view should animated changes default is false
 */
open class HorizontalListView @Throws(StateHandler.StateHandlerNotFoundException::class)
constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyle: Int = 0
) : PesdkRecyclerView(context, attrs, defStyle) {

    @Throws(StateHandler.StateHandlerNotFoundException::class)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * @return the current instance of the used LinearLayoutManager
     */
    val linearLayoutManager: LinearLayoutManager
    /**
     * Two reusable rects, for the left and right edges, refilled on each layout instead of
     * allocated anew.
     */
    private val exclusionRects = listOf(Rect(), Rect())
    /**
     * Scales horizontal fling velocity: 0.5 halves it, so 4000 px/s becomes 2000.
     */
    protected var velocityMultiplier = 0.5

    init {
        // Starts with an EmptyAdapter so the view has an adapter before a real one is supplied.
        super.setAdapter(EmptyAdapter())
        var animation = false
        if (attrs != null) {
            // The animated attribute is false when absent or when no attrs are given.
            animation = context.theme.obtainStyledAttributes(attrs, WidgetStyleables.HorizontalListView, defStyle, 0)
                .getBoolean(WidgetStyleables.HorizontalListView_animated, false)
        }
        linearLayoutManager = LinearLayoutManager(context).apply {
            orientation = RecyclerView.HORIZONTAL
            isItemPrefetchEnabled = true
            // initialPrefetchItemCount applies when this list is nested inside another
            // RecyclerView; 0 prefetches no items in that case.
            initialPrefetchItemCount = 0
        }

        layoutManager = linearLayoutManager
        setAnimated(animation)
    }

    /**
     * Final, so subclasses cannot change how the layout manager is set; the scroll helpers call
     * linearLayoutManager directly.
     */
    final override fun setLayoutManager(layout: RecyclerView.LayoutManager?) {
        super.setLayoutManager(layout)
    }

    /**
     * Sets the adapter.
     *
     * @param adapter the new adapter
     */
    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter)
    }

    /**
     * The scroll helpers act only when the adapter is a DataSourceAdapter and return early
     * otherwise.
     */
    open fun setAdapter(adapter: DataSourceAdapter) {
        super.setAdapter(adapter)
    }

    fun setAnimated(animated: Boolean) {
        if (animated) {
            applyDefaultItemAnimator()
        } else {
            // A null animator turns off all item animations.
            itemAnimator = null
        }
    }

    open fun scrollToItemWithOffset(entity: DataSourceInterface, offset: Int) {
        val adapter = adapter as? DataSourceAdapter ?: return
        val position = adapter.indexOf(entity)
        linearLayoutManager.scrollToPositionWithOffset(position, offset)
    }

    /**
     * Scrolls to a [DataSourceInterface]
     *
     * @param entity the entity to scroll to
     */
    fun scrollItemIntoView(entity: DataSourceInterface) {
        // Uses the defaults: not to start, smooth.
        scrollItemToVisibleArea(entity)
    }

    /**
     * Scrolls a [DataSourceInterface] into the visible area
     *
     * @param entity the entity to scroll to
     */
    open fun scrollItemToVisibleArea(entity: DataSourceInterface, toStart: Boolean = false, smooth: Boolean = true) {
        val adapter = adapter as? DataSourceAdapter ?: return
        val firstItem = linearLayoutManager.findFirstVisibleItemPosition()
        // findFirstVisibleItemPosition returns -1 before any layout or with no items. The layout
        // manager holds a single listener, so a later deferred request replaces an earlier one.
        if (firstItem < 0) {
            // Not laid out yet, retry once the layout is complete.
            linearLayoutManager.setLayoutCompleteListener(object : LayoutCompleteListener {
                override fun onLayoutCompleted(state: RecyclerView.State) {
                    scrollItemToVisibleArea(entity, toStart, smooth)
                    // Cleared after the retry so later layouts do not repeat it.
                    linearLayoutManager.setLayoutCompleteListener(null)
                }
            })
        } else {

            val position = adapter.indexOf(entity)
            if (toStart) {
                // toStart ignores smooth and always animates to the exact position.
                smoothScrollToPosition(position)
            } else if (smooth && childCount > 0) {
                // Targets the next item, clamped to the last index, so the item after the target
                // is also brought into view when scrolling right. Example: position 9 of 10 items
                // gives min(10, 9) = 9.
                smoothScrollToPosition(Math.min(position + 1, adapter.itemCount - 1))
            } else {
                val i = Math.min(position + 1, adapter.itemCount - 1)
                val d2 = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                val i2 = linearLayoutManager.findLastCompletelyVisibleItemPosition()
                // Jumps only when the clamped target lies outside the completely visible range.
                // For example, with items 2..5 fully visible and target 7, item 7 is placed at the
                // left edge with offset 0.
                if (d2 > i || i > i2) {
                    linearLayoutManager.scrollToPositionWithOffset(i, 0)
                }
            }
        }
    }

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        // Only horizontal velocity is damped, and toInt truncates: 4001 * 0.5 = 2000.5 becomes
        // 2000.
        return super.fling((velocityX * velocityMultiplier).toInt(), velocityY)
    }

    /**
     * Applies the default item animator on this recycler view
     */
    fun applyDefaultItemAnimator() {
        val animator: RecyclerView.ItemAnimator = ListItemAnimator()
        animator.addDuration = 300
        // Change animations take no time, while add, move and remove take 300 ms.
        animator.changeDuration = 0
        animator.moveDuration = 300
        animator.removeDuration = 300
        itemAnimator = animator
    }

    /**
     * Starts an smooth scroll to the index
     *
     * @param i the index to scroll to
     * @param snap if true scroll to middle of child views else to left side
     */
    open fun startSmoothScroll(i: Int, snap: Boolean) {
        val linearSmoothScroller =
            if (snap) {
                // snap selects the scroller that centres the target; otherwise it is the
                // fixed-speed one.
                CenteredSmoothScroller(
                    context
                )
            } else {
                FixedSpeedSmoothScroller(
                    context
                )
            }
        // The target must be set before startSmoothScroll, which reads it. With no layout manager,
        // nothing scrolls.
        linearSmoothScroller.setTargetPosition(i)
        layoutManager?.startSmoothScroll(linearSmoothScroller)
    }

    override fun smoothScrollToPosition(i: Int) {
        // Every smoothScrollToPosition call, including those from scrollItemToVisibleArea, uses
        // the fixed-speed scroller, never the centered one.
        startSmoothScroll(i, false)
    }

    override fun onDetachedFromWindow() {
        // Swapping in an EmptyAdapter unregisters this view from the previous adapter's observers,
        // so a reattach starts with an empty list.
        super.setAdapter(EmptyAdapter())
        super.onDetachedFromWindow()
    }

    override fun onLayout(changedCanvas: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changedCanvas, left, top, right, bottom)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The rects span the full height, and their widths equal the left and right gesture
            // insets. Example: width 1080 and right inset 48 give a right rect from 1032 to 1080.
            val systemGestureInsets: Insets = rootView.rootWindowInsets.systemGestureInsets
            exclusionRects[0].set(0, 0, systemGestureInsets.left, height)
            exclusionRects[1].set(width - systemGestureInsets.right, 0, width, height)
            // The list is reassigned on each layout, so the exclusion follows changes in size or
            // insets.
            this.systemGestureExclusionRects = exclusionRects
        }
    }


    /**
     * Conditions short-circuit, so super.onTouchEvent is never reached for multi-pointer events or
     * events timed at lastEventTime.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only single-pointer events that were not already seen at this event time are handled.
        if (lastEventTime != event.eventTime &&
            event.pointerCount == 1 &&
            super.onTouchEvent(event)) {
            return true
        }
        return false
    }

    private open class FixedSpeedSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        override fun calculateTimeForScrolling(dx: Int): Int {
            // Distances under 1 px take 5 ms and any other distance takes a fixed 60 ms, so longer
            // scrolls move faster.
            return if (dx < 1) 5 else 60
        }
    }


    private class CenteredSmoothScroller(context: Context) :
        FixedSpeedSmoothScroller(context) {
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
            // Offset that moves the view's centre onto the box's centre; snapPreference is
            // ignored. Example: box 0..1000 and view 700..900 give 500 − 800 = −300.
            return ((boxEnd - boxStart) / 2 + boxStart) - ((viewEnd - viewStart) / 2 + viewStart)
        }
    }

    interface LayoutCompleteListener {
        fun onLayoutCompleted(state: RecyclerView.State)
    }


    companion object {
        /**
         * Static field shared by all instances, starting at -1; onTouchEvent rejects any event
         * whose time equals it.
         */
        @JvmField
        var lastEventTime = (-1).toLong()
    }

    inner class LinearLayoutManager(context: Context?) : androidx.recyclerview.widget.LinearLayoutManager(context) {
        /**
         * Single listener slot; setting a new listener replaces the previous one.
         */
        private var layoutCompleteListener: LayoutCompleteListener? = null
        fun setLayoutCompleteListener(listener: LayoutCompleteListener?) {
            layoutCompleteListener = listener
        }

        override fun onLayoutCompleted(state: RecyclerView.State) {
            super.onLayoutCompleted(state)
            // Called after the superclass finishes, so the listener sees the completed layout.
            layoutCompleteListener?.onLayoutCompleted(state)
        }
    }

}
