package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.text.TextPaint
import kotlin.LazyThreadSafetyMode
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset

/**
 * A helper class that measures text drawn with a typeface.
 */
class DrawableFont(
                   /**
                    * @return return the android font typeface
                    */
                   val typeface: Typeface) {
  
  constructor(font: FontAsset) : this(font.typeface!!)
  
  /**
   * Create the paint object only once.
   */
  val paint: TextPaint by lazy(LazyThreadSafetyMode.NONE) {
    TextPaint().apply {
      this.typeface = this@DrawableFont.typeface

      isAntiAlias = true
      isFilterBitmap = true

      textAlign = Paint.Align.LEFT
    }
  }
  
  /**
   * Measure a rectangle bounds
   * @see paint
   */
  fun measureBounds(str: String,
                    fontSize: Float,
                    destinationRect: MultiRect = MultiRect.obtain(),
                    lineSpacing: Float = 1f,
                    alignment: Paint.Align = Paint.Align.LEFT): MultiRect {

    // This sets textSize and textAlign on the shared paint, and they stay set for anyone using
    // paint later.
    val paint: TextPaint = paint

    paint.textSize = fontSize
    paint.textAlign = alignment

    // The path starts at the baseline origin, so the top bound is negative and the alignment
    // shifts the x bounds.
    paint.getTextPath(str, 0, str.length, 0f, 0f, dummyMeasurePath)
    // Do not call this concurrently: paint and dummyMeasurePath are shared and have no locking.
    dummyMeasurePath.computeBounds(destinationRect, true)

    if (lineSpacing != 1f) {
      // Only the height is scaled, e.g. h 40 with lineSpacing 1.5 becomes 60.
      destinationRect.height = destinationRect.height * lineSpacing
    }

    return destinationRect
  }
  
  companion object {
  }
  
  /**
   * A dummy path to measure the text
   */
  val dummyMeasurePath: Path by lazy(LazyThreadSafetyMode.NONE) {
    Path()
  }
}
