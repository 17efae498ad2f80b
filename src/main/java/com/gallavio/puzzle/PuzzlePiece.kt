package com.gallavio.puzzle

import android.graphics.Bitmap

/**
 * Represent a puzzle piece.
 * A piece is [originalPosition] form the start and is shown in is [currentPosition].
 * If currentPosition equals originalPosition then is a piece in place.
 */
data class PuzzlePiece(
  val bitmap: Bitmap,
  val originalPosition: Int,
  var currentPosition: Int,
  var pendingAnimation: Boolean = true,
  var pendingHelpAnimation: Boolean = false
) {
  /**
   * Recomputed on every read, since currentPosition can change after construction.
   */
  val isInPlace: Boolean
    get() = originalPosition == currentPosition
}
