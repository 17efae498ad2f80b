/*
 * Supplies a puzzle card to a composite recycler list: one item while the puzzle customization is
 * enabled, none otherwise. Binding wires both click targets and tracks a show event once per
 * holder, guarded by the holder's bound flag. Clicks track an open event and ask the controller's
 * connection provider for the puzzle screen, and holders keep the customization so they can
 * dismiss the card.
 */
package com.gallavio.android.adapters

import analytics.AnalyticsHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import com.gallavio.puzzle.PuzzleCustomization
import factory.AppFactory
import recycler.CompositeAdapter

/**
 * Recycler view adapter which shows either one item with the puzzle card or zero items,
 * depending on the puzzle customization
 */
class PuzzleCardViewAdapter : CompositeAdapter.ChildAdapter<PuzzleCardViewAdapter.PuzzleCardViewHolder>() {

    init {
        setHasStableIds(true)
    }

    /**
     * Lazy, so the factory runs on first use by getItemCount or onCreateViewHolder, and each later
     * call reuses that one instance.
     */
    private val customization by lazy { AppFactory.createPuzzleCustomization() }

    override fun getViewTypes(): CompositeAdapter.ViewTypes = CompositeAdapter.ViewTypes(
        mapOf("puzzle_view_type" to PUZZLE_VIEW_TYPE)
    )

    override fun onBindViewHolder(holder: PuzzleCardViewHolder, position: Int) {
        // Binding the same holder again does nothing, so PUZZLE_CARD_SHOW is tracked once per
        // holder, not once per bind.
        if (holder.isBound) {
            return
        }

        try {
            holder.itemView.apply {
                setOnClickListener { openPuzzleScreen() }
                findViewById<View>(R.id.puzzle_card_play_button)
                    .setOnClickListener { openPuzzleScreen() }
            }

            AnalyticsHolder.getTracker().trackEvent(Event.PUZZLE_CARD_SHOW)
        } finally {
            // In finally, so a holder is marked bound even if wiring or tracking throws, and later
            // binds of it skip this work.
            holder.markBound()
        }
    }

    private fun openPuzzleScreen() {
        AnalyticsHolder.getTracker().trackEvent(Event.PUZZLE_CARD_OPEN)
        Controller.getInstance().getConnectionProvider().showScreen(Controller.ScreenID.PUZZLE_SCREEN_ID)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PuzzleCardViewHolder {
        val context = parent.context
        val cardView = LayoutInflater.from(context).inflate(R.layout.vw_puzzle_card, parent, false)

        return PuzzleCardViewHolder(cardView, customization)
    }

    /**
     * Re-evaluated on each call, so the count drops to 0 once the customization reports disabled.
     */
    override fun getItemCount(): Int = if (customization.isEnabled()) 1 else 0

    override fun getItemViewType(position: Int): Int = PUZZLE_VIEW_TYPE

    companion object {
        /**
         * Must match the value registered under "puzzle_view_type" in getViewTypes, which uses
         * this same constant.
         */
        private const val PUZZLE_VIEW_TYPE = 12
    }

    class PuzzleCardViewHolder(view: View, private val customization: PuzzleCustomization) : RecyclerView.ViewHolder(view) {
        private var bound = false

        val isBound: Boolean
            get() = bound

        /**
         * Tracks the dismissal and dismisses the puzzle card.
         */
        fun dismiss() {
            // The event is tracked before the customization is asked to dismiss.
            AnalyticsHolder.getTracker().trackEvent(Event.PUZZLE_CARD_DISMISS)
            customization.dismiss()
        }

        fun markBound() {
            bound = true
        }
    }
}
