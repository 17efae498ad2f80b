/*
 * Defines how a text design background paints behind one text row.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import random.SeededRandom
import textrow.TextRowSize

interface TextDesignBackground {
  /**
   * Particle backgrounds take positions, images and alpha from pseudoRandom.
   */
  fun draw(canvas: Canvas,
           size: TextRowSize,
           relativeInsets: MultiRect,
           color: Int,
           pseudoRandom: SeededRandom)
}
