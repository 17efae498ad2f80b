/*
 * Bitmap helpers where aspectRatio is the long side over the short side, so 400x200 gives 2.0.
 */
package com.gallavio.puzzle

import android.graphics.Bitmap

val Bitmap.aspectRatio
  get() = when {
    isLandscape -> width.toDouble() / height
    else -> height.toDouble() / width
  }

val Bitmap.isLandscape
  get() = width > height
