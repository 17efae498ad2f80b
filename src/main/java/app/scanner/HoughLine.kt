/*
 * Represents a line by angle theta in degrees and integer distance rho, with cached trigonometry
 * and value equality. Equality compares theta through Float.compareTo, so NaN equals NaN while 0.0
 * and -0.0 differ, and hashCode stays consistent with that.
 */
package app.scanner

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

class HoughLine(
    val theta: Float,
    val rho: Int
) {
	val negRho = -rho.toFloat()
	val cosTheta = cos((theta * 3.1415927f / 180f).toDouble()).toFloat()
	val sinTheta = sin((theta * 3.1415927f / 180f).toDouble()).toFloat()

	fun computeEdgeOffset(imageWidth: Int, imageHeight: Int): Float {
		val thetaRadians = theta * 3.1415927f / 180f
		// 0.7854 radians is 45 degrees. For a line x·cosθ + y·sinθ = rho, the first branch gives x
		// where it crosses y = imageHeight/2 and the second gives y where it crosses x =
		// imageWidth/2. Example: theta 0, rho 100 gives 100.
		return if (abs(thetaRadians) < 0.7854f) {
			rho / cos(thetaRadians) - imageHeight / 2f * tan(thetaRadians)
		} else {
			rho / sin(thetaRadians) - imageWidth / 2f / tan(thetaRadians)
		}
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is HoughLine) return false

		if (theta.compareTo(other.theta) != 0) return false
		if (rho != other.rho) return false

		return true
	}

	override fun hashCode(): Int {
		var result = theta.hashCode()
		result = 31 * result + rho
		return result
	}

	override fun toString(): String {

		return "Line(theta=" + theta + ", rho=" + rho + ")"
	}
}
