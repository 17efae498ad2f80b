package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint

/**
 * A lambda that leaves a created text paint unchanged.
 */
object CreateTextPaintLambda : (Paint) -> Unit {
  /**
   * Does nothing, so the paint keeps the settings it was created with.
   */
  override fun invoke(paint: Paint) {}
}
