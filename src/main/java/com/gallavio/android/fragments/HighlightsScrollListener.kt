/*
 * Records a HIGHLIGHTS_SCROLL analytics event each time the user starts dragging a RecyclerView.
 * Scroll frames and settling do not record it. Call attach to register the listener.
 */
package com.gallavio.android.fragments

import androidx.recyclerview.widget.RecyclerView
import com.gallavio.analytics.constants.Event
import analytics.Analytics2

class HighlightsScrollListener(private val monitor: Analytics2) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        // A fling after a drag moves to SETTLING rather than DRAGGING, so each touch gesture is
        // tracked once.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            // track our event
            monitor.trackEvent(Event.HIGHLIGHTS_SCROLL)
        }
    }

    /**
     * Removing first prevents duplicate registration and so double-counted events.
     */
    fun attach(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(this)
        recyclerView.addOnScrollListener(this)
    }
}
