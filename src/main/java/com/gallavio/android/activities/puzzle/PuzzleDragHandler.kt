/*
 * Lets attached views be dragged onto one another and reports each completed drop as a pair of Int
 * tags. A touch-down on an attached view starts a platform drag that carries that view as local
 * state, and hides the view. Every attached view also listens for drag events, so the view a piece
 * lands on reads both tags, restores both views' opacity and calls the listener. Views need
 * attachTo first and must carry Int tags.
 */
package com.gallavio.android.activities.puzzle

import android.content.ClipData
import android.os.Build
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View

/** Handles drag-and-drop interactions between puzzle pieces. */
class PuzzleDragHandler(
    private val listener: DragAndDropListener
) : View.OnTouchListener, View.OnDragListener {

    /** Interface for clients to receive drag-and-drop event callbacks. */
    interface DragAndDropListener {
        fun dragAndDropPerformed(dragFrom: Int, dropTo: Int)
    }

    fun attachTo(view: View) {
        view.setOnTouchListener(this)
        view.setOnDragListener(this)
    }

    @Suppress("unused")
    fun detachFrom(view: View) {
        view.setOnTouchListener(null)
        view.setOnDragListener(null)
    }

    @Suppress("DEPRECATION")
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // Only ACTION_DOWN starts a drag; other touch actions return false and are left to other
        // handlers.
        return if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            val data = ClipData.newPlainText("", "")
            val shadowBuilder = View.DragShadowBuilder(view)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.startDragAndDrop(data, shadowBuilder, view, 0)
            } else {
                view.startDrag(data, shadowBuilder, view, 0)
            }
            // Hides the source so only the drag shadow shows; onDrag makes it visible again on
            // drop or drag end.
            view.alpha = 0f
            true
        } else {
            false
        }
    }

    override fun onDrag(draggedView: View, dragEvent: DragEvent): Boolean {
        when (dragEvent.action) {
            DragEvent.ACTION_DROP -> {
                // A drop whose local state is not a View is ignored but still reported as handled.
                val dragFromView = dragEvent.localState as? View ?: return true
                val dragFromTag = dragFromView.tag as Int
                val dropToTag = draggedView.tag as Int
                draggedView.alpha = 1f
                dragFromView.alpha = 1f
                listener.dragAndDropPerformed(dragFromTag, dropToTag)
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                // The source view receives this too, so a cancelled drag also brings back the
                // hidden piece.
                draggedView.alpha = 1f
            }
        }
        // Returning true to ACTION_DRAG_STARTED is what makes the platform keep sending this view
        // the later drop and end events.
        return true
    }
}
