/*
 * Cuts a cropped bitmap into a rows by columns grid of piece bitmaps, using sizes from the view
 * model. It numbers the pieces row by row, shuffles them, and bundles them with a layout, the
 * source and the cropped bitmap into a Puzzle.
 */
package com.gallavio.puzzle

import android.graphics.Bitmap
import io.reactivex.rxjava3.functions.Function

internal data class SplitIntoPiecesMapper(
  private val viewModel: PuzzleViewModel,
  private val bitmapSource: PuzzleSource
) : Function<Bitmap, Puzzle> {
  override fun apply(croppedBitmap: Bitmap): Puzzle {
    val pieceSize = viewModel.getPieceSize(croppedBitmap)
    val pieces = mutableListOf<PuzzlePiece>()
    for (y in 0 until viewModel.getRowsCount()) {
      for (x in 0 until viewModel.getColumnsCount()) {
        val pieceBitmap = Bitmap.createBitmap(
            croppedBitmap,
            (x * pieceSize.width),
            (y * pieceSize.height),
            pieceSize.width,
            pieceSize.height
        )
        // Both index arguments get the row-major index; for example, row 1, column 2 of a 3-column
        // grid gives 5.
        pieces.add(PuzzlePiece(pieceBitmap, pieces.size, pieces.size))
      }
    }
    pieces.shuffle()
    // After the shuffle, each piece's currentPosition is reset to its new list index.
    pieces.forEachIndexed({ index, piece ->
      piece.currentPosition = index
    })
    val layout = PuzzleLayout(
        rowsCount = viewModel.getRowsCount(),
        columnsCount = viewModel.getColumnsCount(),
        aspectRatio = croppedBitmap.aspectRatio,
        landscape = croppedBitmap.isLandscape
    )
    return Puzzle(pieces, layout, bitmapSource, croppedBitmap)
  }
}
