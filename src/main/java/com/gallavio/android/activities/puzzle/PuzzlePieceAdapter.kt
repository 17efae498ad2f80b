package com.gallavio.android.activities.puzzle

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ethiotelecom.androidsync.R
import com.gallavio.puzzle.Puzzle

/**
 * One item per puzzle piece. The item count comes from the puzzle each time, and puzzle can be
 * replaced through its public var.
 */
class PuzzlePieceAdapter(
        var puzzle: Puzzle,
        private val container: ViewGroup,
        private val dragAndDropListener: PuzzleDragHandler.DragAndDropListener,
        private val context: Context
    ) :
    RecyclerView.Adapter<PuzzlePieceAdapter.PuzzlePieceViewHolder>() {
    // the view holder only wraps the inflated item view

    inner class PuzzlePieceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: PuzzlePieceViewHolder, position: Int) {
        val rootView = holder.itemView
        val piece = puzzle.getPiece(position)

        val image = rootView.findViewById<ImageView>(R.id.puzzle_piece_image)
        image.setImageBitmap(piece.bitmap)

        // Blink piece border when a help animation is pending
        if (piece.pendingHelpAnimation) {
            PuzzleAnimations.blinkHelpBorder(rootView)
            // The flag is cleared after starting the blink, so later rebinds of the same piece do
            // not blink again.
            piece.pendingHelpAnimation = false
        }

        // this code manages attaching/detaching the drag&drop listener.
        // depending on the position of if the element, the dragListener is attached or detached.
        if (piece.isInPlace) {
            // flash piece border only if it has some animations pending.
            if (piece.pendingAnimation) {
                PuzzleAnimations.flashSolvedBorder(rootView)
                // Cleared for the same reason: the flash plays only on the first bind after the
                // piece was placed.
                piece.pendingAnimation = false
            }
            val dragHandler = PuzzleDragHandler(dragAndDropListener)
            // Views are recycled, so a view last bound to a loose piece may still carry a drag
            // listener. Placed pieces must detach it explicitly.
            dragHandler.detachFrom(rootView)
        } else {
            // attach dragListener
            val dragHandler = PuzzleDragHandler(dragAndDropListener)
            dragHandler.attachTo(rootView)
        }

        /**
         * Reset on every bind because a recycled view still carries the tag of its previous
         * position.
         */
        rootView.tag = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PuzzlePieceViewHolder {
        val rootView = LayoutInflater
                .from(context)
                .inflate(R.layout.vw_puzzle_piece, parent, false)

        // Sized from the puzzle layout relative to container, not the RecyclerView parent.
        rootView.layoutParams = puzzle.layout.createLayoutParams(container)

        return PuzzlePieceViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return puzzle.pieceCount
    }

}
