package app.scanner

import android.graphics.PointF

object LineIntersection {

    /**
     * Calculate the intersection of two lines
     *
     * @param horizontal horizontal HoughLine
     * @param vertical vertical HoughLine
     * @return intersection point
     */
    @JvmStatic
    fun intersect(horizontal: HoughLine, vertical: HoughLine): PointF {
        // Each line is cosθ·x + sinθ·y + negRho = 0. Substituting x from the vertical line gives y
        // = n. Requires d ≠ 0 and non-parallel lines.
        val a = horizontal.cosTheta
        val b = horizontal.sinTheta
        val c = horizontal.negRho

        val d = vertical.cosTheta
        val f = vertical.sinTheta
        val g = vertical.negRho

        val m = -a / d
        val n = -(m * g + c) / (m * f + b)
        val result = PointF(
            -(n * f + g) / d, n
        )
        return result
    }
}
