/*
 * Holds a four-corner outline in coordinates clamped to 0..1, together with the pixel width and
 * height used to scale distances. The corner getters read by position in the order top-left,
 * top-right, bottom-right, bottom-left.
 */
package app.scanner

import android.graphics.PointF
import math.MathUtils

class Quadrilateral {
  val corners: ArrayList<PointF>

  val topLeft: PointF
    get() = corners[0]

  val topRight: PointF
    get() = corners[1]

  val bottomRight: PointF
    get() = corners[2]

  val bottomLeft: PointF
    get() = corners[3]

  companion object {
    /**
     * Signed horizontal pixel distance from a point to the line through p1 and p2.
     */
    @JvmStatic
    fun edgeDistanceX(
      point: PointF,
      quad: Quadrilateral,
      p1: PointF,
      p2: PointF,
    ): Float {
      val xFrac = point.x
      val yFrac = point.y
      // The line is parameterized by y, so p1 and p2 must differ in y; for example, p1 (0.1, 0),
      // p2 (0.1, 1), point (0.2, 0.5) and width 1000 give 100 pixels.
      val yGivenLine = (yFrac - p1.y) / (p2.y - p1.y)
      val xGivenLine = yGivenLine * (p2.x - p1.x) + p1.x
      val pixelsX = quad.width * (xFrac - xGivenLine)
      return pixelsX
    }

    @JvmStatic
    fun clampPoint(point: PointF): PointF {
      return PointF(
        MathUtils.coerceIn(point.x, MathUtils.floatRange(0f, 1f)),
        MathUtils.coerceIn(point.y, MathUtils.floatRange(0f, 1f))
      )
    }

    /**
     * Signed vertical pixel distance from a point to the line through p1 and p2.
     */
    @JvmStatic
    fun edgeDistanceY(
      point: PointF,
      quad: Quadrilateral,
      p1: PointF,
      p2: PointF,
    ): Float {
      val xFrac = point.x
      val yFrac = point.y
      // The axes are swapped relative to edgeDistanceX, so p1 and p2 must differ in x, and the
      // offset is scaled by height.
      val xGivenLine = (xFrac - p1.x) / (p2.x - p1.x)
      val yGivenLine = xGivenLine * (p2.y - p1.y) + p1.y
      val pixelsY = quad.height * (yFrac - yGivenLine)
      return pixelsY
    }
  }

  val width: Int;
  val height: Int;

  constructor(width: Int, height: Int, corners: List<PointF>) {
    this.width = width;
    this.height = height;
    if (corners.size != 4) {
      throw IllegalArgumentException("Rect must be defined with 4 points")
    }
    this.corners = ArrayList(corners.size)
    // Each stored corner is a new clamped PointF, and the caller's points are not kept.
    for (point in corners) this.corners.add(clampPoint(point))
  }
}
