/*
 * Builds a projective map from the unit square onto a four-corner quadrilateral, then picks an
 * output width and height. The init block solves six coefficients relative to corner0, runs
 * transform on the square's corners, and estimates an aspect ratio from averaged opposite side
 * lengths of those homogeneous points.
 */
package app.scanner

import android.graphics.PointF
import kotlin.math.max
import kotlin.math.sqrt

class PerspectiveTransform(corner0: PointF, corner1: PointF, corner2: PointF, corner3: PointF) {
	data class Point3D(val X: Float, val Y: Float, val Z: Float)

	val m00: Float
	val m10: Float
	val m01: Float
	val m11: Float
	val m20: Float
	val m21: Float

	val matrix: FloatArray
	val width: Float
	val height: Float

	init {
		// Projective mapping of the unit square onto the quadrilateral, relative to corner0
		val u1 = corner1 - corner0
		val v1 = corner3 - corner0
		val v2 = corner2 - corner0
		val dy = v2.y - v1.y
		val dx = v2.x - v1.x
		val ex = v2.x - u1.x
		val ey = v2.y - u1.y
		// With corners (0,0), (1,0), (1,1), (0,1): det is -1 and scaleU and scaleV are 1, giving
		// the identity with zero perspective terms.
		val det = dy * ex - dx * ey
		val scaleU = (dy * v2.x - dx * v2.y) / det
		val scaleV = (ex * v2.y - ey * v2.x) / det
		m00 = u1.x * scaleU
		m10 = u1.y * scaleU
		m01 = v1.x * scaleV
		m11 = v1.y * scaleV
		m20 = scaleU - 1
		m21 = scaleV - 1
		val tl = transform(PointF(0f, 0f))
		val tr = transform(PointF(1f, 0f))
		val br = transform(PointF(1f, 1f))
		val bl = transform(PointF(0f, 1f))
		val distX = (distance(tl, tr) + distance(br, bl)) / 2
		val distY = (distance(tl, bl) + distance(tr, br)) / 2
		val aRatio = (distX / distY).coerceIn(0.333333f, 3f)
		val aWidth = max(
			corner1.x - corner0.x,
			corner2.x - corner3.x
		)
		val aHeight = max(
			corner3.y - corner0.y,
			corner2.y - corner1.y
		)

		// Output size keeps the estimated aspect ratio
		if (aWidth / aHeight > aRatio) {
			// Example: aWidth 200, aHeight 100 and aRatio 1.5 take this branch and give 150 by
			// 100.
			width = aRatio * aHeight
			height = aHeight
		} else {
			width = aWidth
			height = aWidth / aRatio
		}

		// Holds the same coefficients row by row, so multiplying by (x, y, 1) reproduces
		// transform.
		matrix = floatArrayOf(m00, m01, 0f, m10, m11, 0f, m20, m21, 1f)
	}

	fun transform(point: PointF): Point3D {
		val x = point.x
		val y = point.y
		val a = m00 * x + m01 * y
		val b = m10 * x + m11 * y
		val s = m20 * x + m21 * y + 1

		return Point3D(a, b, s)
	}

	companion object {
		fun distance(p1: Point3D, p2: Point3D): Float {
			return sqrt(sqr(p1.X - p2.X) + sqr(p1.Y - p2.Y) + sqr(p1.Z - p2.Z))
		}

		private fun sqr(value: Float) = value * value
	}
}
