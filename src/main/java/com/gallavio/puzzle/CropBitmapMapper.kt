/*
 * Adapts the view model's aspect-ratio crop to an RxJava Function over bitmaps.
 */
package com.gallavio.puzzle

import android.graphics.Bitmap
import io.reactivex.rxjava3.functions.Function

internal data class CropBitmapMapper(private val viewModel: PuzzleViewModel) : Function<Bitmap, Bitmap> {
  override fun apply(bitmap: Bitmap): Bitmap = this.viewModel.cropBitmap(bitmap)
}
