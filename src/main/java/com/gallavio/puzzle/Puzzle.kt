/*
 * Holds a puzzle's pieces, layout, source and cropped image. swapPieces reorders the pieces and
 * records each moved piece's new index, and isSolved holds when every piece reports that it is in
 * place.
 */
package com.gallavio.puzzle

import android.graphics.Bitmap

import java.util.Collections

data class Puzzle(
    val pieces: List<PuzzlePiece>,
    val layout: PuzzleLayout,
    val source: PuzzleSource,
    val croppedBitmap: Bitmap
) {
    private fun samePieces(first: List<PuzzlePiece>, second: List<PuzzlePiece>): Boolean {
        return first.size == second.size && first.zip(second).all { it.first == it.second }
    }

    fun getPiece(idx: Int) = pieces[idx]

    val pieceCount
        get() = pieces.size

    // Throws on an empty puzzle, like any reduce over an empty collection
    val isSolved
        get() = pieces.map { it.isInPlace }.reduce { acc, inPlace -> acc && inPlace }

    fun swapPieces(from: Int, to: Int) {
        // The list is changed in place, so pieces must be mutable. Swapping 0 and 2 leaves the
        // former piece 2 at index 0 with currentPosition 0.
        Collections.swap(pieces, from, to)

        pieces[from].currentPosition = from
        pieces[to].currentPosition = to
    }

    override fun equals(other: Any?): Boolean {
        // Here super is Any, so this is true only for the same instance.
        return super.equals(other) && samePieces((other as? Puzzle)?.pieces.orEmpty(), pieces)
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }
}
