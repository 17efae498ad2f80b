/*
 * Connects drag-to-select gestures on a RecyclerView to a Selector supplied by the caller. attach
 * creates a drag-select touch listener in range mode, adds it to the list and keeps it. selectItem
 * can then start a drag at a given index, and detach can deactivate it. Selection changes are
 * deduplicated per index within one drag, and that record is cleared whenever drag selection
 * starts or stops.
 */
package com.gallavio.android.activities

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.dragselectrecyclerview.Mode
import com.ethiotelecom.androidsync.R
import com.afollestad.dragselectrecyclerview.DragSelectReceiver
import com.afollestad.dragselectrecyclerview.DragSelectTouchListener
import java.util.HashMap

class DragToSelectHelper {
    /**
     * Caller-side view of selection: the helper asks it which indices may be selected and reports
     * each change to it.
     */
    interface Selector {
        fun isSelectable(index: Int): Boolean
        fun isSelected(index: Int): Boolean
        fun setSelected(index: Int, selected: Boolean)
    }

    private var dragSelectReceiver: DragSelectTouchListener? = null
    /**
     * Last state forwarded for each index during the current drag, used to suppress repeated
     * reports.
     */
    private val selectionStates = HashMap<Int, Boolean>()

    fun selectItem(index: Int) {
        // Starts drag selection anchored at index; before attach there is no listener, so this
        // does nothing.
        dragSelectReceiver?.setIsActive(true, index)
    }

    fun attach(
        selector: Selector,
        recyclerView: RecyclerView,
        context: Context
    ) {
        val dragSelectReceiver = DragSelectTouchListener.create(
            context,
            object : DragSelectReceiver {
                override fun isIndexSelectable(index: Int): Boolean {
                    return selector.isSelectable(index)
                }

                override fun isSelected(index: Int): Boolean {
                    return selector.isSelected(index)
                }

                override fun setSelected(index: Int, selected: Boolean) {
                    // We ignore the events that do not represent a new selection state for the specified item (index)
                    if (selectionStates.containsKey(index) && selectionStates[index] == selected) return


                    // For example, if index 4 is reported as selected twice, only the first call
                    // reaches the selector, while a later report of false for index 4 still
                    // passes.
                    selectionStates[index] = selected
                    selector.setSelected(index, selected)
                }
            },
            {
                it.setMode(Mode.RANGE)
                it.onDragSelectionChanged {
                    // Stops the parent from intercepting touches while a drag selection is active,
                    // and allows interception again when the drag ends.
                    recyclerView.parent.requestDisallowInterceptTouchEvent(
                        it
                    )

                    // Clearing the record lets the next drag reselect indices that were touched in
                    // the previous one.
                    selectionStates.clear()
                }
                // Hotspot sizes come from dimension resources and are converted to pixels.
                it.setHotspotHeight(
                    context.resources.getDimensionPixelSize(R.dimen.drag_to_select_hotspot_height)
                )
                it.setHotspotOffsetTop(
                    context.resources.getDimensionPixelSize(R.dimen.drag_to_select_hotspot_offset_top)
                )
                it.setHotspotOffsetBottom(
                    context.resources.getDimensionPixelSize(R.dimen.drag_to_select_hotspot_offset_bottom)
                )
            }
        )
        recyclerView.addOnItemTouchListener(dragSelectReceiver)
        this.dragSelectReceiver = dragSelectReceiver
    }

    fun detach() {
        dragSelectReceiver?.let {
            // Only deactivates the listener; it stays added to the RecyclerView.
            it.setIsActive(false, 0)
        }
    }
}
