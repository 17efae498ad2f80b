package com.gallavio.puzzle

import android.graphics.Bitmap
import om.o_2

/**
 * Delegates so cropping uses the view model's configured maxAspectRatio.
 */
internal data class CropBitmapMapper(private val viewModel: PuzzleViewModel) : o_2<Bitmap, Bitmap> {
  override fun apply(bitmap: Bitmap): Bitmap = this.viewModel.cropBitmap(bitmap)
}
