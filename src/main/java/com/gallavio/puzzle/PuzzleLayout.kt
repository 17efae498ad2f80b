/*
 * Sizes one puzzle piece so that a grid of pieces fits the container's shorter side while keeping
 * the piece's aspect ratio.
 */
package com.gallavio.puzzle

import android.view.ViewGroup

data class PuzzleLayout(
    val rowsCount: Int,
    val columnsCount: Int,
    val aspectRatio: Double,
    val landscape: Boolean
) {
    /**
     * Divides the shorter dimension by the row or column count. In a 1200x800 container with 4
     * rows, landscape and a ratio of 1.5, the piece is 300x200. A count of zero throws
     * ArithmeticException, and integer division truncates.
     */
    fun createLayoutParams(container: ViewGroup): ViewGroup.LayoutParams {
        return if (container.width > container.height) {
            val widthPiece = container.height / rowsCount
            ViewGroup.LayoutParams(
                if (landscape) {
                    (widthPiece * aspectRatio).toInt()
                } else {
                    (widthPiece / aspectRatio).toInt()
                },
                widthPiece
            )
        } else {
            val widthPiece = container.width / columnsCount
            ViewGroup.LayoutParams(
                widthPiece,
                if (landscape) {
                    (widthPiece / aspectRatio).toInt()
                } else {
                    (widthPiece * aspectRatio).toInt()
                }
            )
        }
    }
}
