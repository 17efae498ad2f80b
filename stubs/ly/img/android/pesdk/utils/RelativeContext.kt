// Stands in for the IMG.LY SDK's RelativeContext (ly.img.android.pesdk.utils), which is not served: a rect in
// which points are given relative (0..1 of its width and height) and mapped back to absolute.
package ly.img.android.pesdk.utils

import android.graphics.Rect

class RelativeContext(rect: Rect) {
  val left = rect.left.toFloat()
  val top = rect.top.toFloat()
  val width = rect.width().toFloat()
  val height = rect.height().toFloat()

  /** x, y pairs in the rect's coordinates to pairs relative to the rect. */
  fun mapToRelative(points: FloatArray): FloatArray = FloatArray(points.size) { i ->
    if (i % 2 == 0) (points[i] - left) / width else (points[i] - top) / height
  }

  /** Relative x, y pairs back to the rect's coordinates. */
  fun mapToAbsolute(points: FloatArray): FloatArray = FloatArray(points.size) { i ->
    if (i % 2 == 0) left + points[i] * width else top + points[i] * height
  }
}
