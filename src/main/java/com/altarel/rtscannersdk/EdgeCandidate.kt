/*
 * Holds one Hough line's votes and converts its angle from radians to degrees for the line object
 * (PI/2 becomes 90).
 */
package com.altarel.rtscannersdk

import kotlin.math.PI
import app.scanner.HoughLine

class EdgeCandidate(val rho: Int, val theta: Float, val count: Int, width: Int, height: Int) {
    val line = HoughLine(
        theta * 180 / PI.toFloat(),
        rho
    )
    /**
     * Lazy, so the edge offset is computed once, on first read, from the width and height given at
     * construction.
     */
    val distanceFromEdge by lazy {
        line.computeEdgeOffset(width, height)
    }

    override fun toString(): String {
        return "EdgeCandidate rho=$rho theta=$theta count=$count distanceFromEdge=$distanceFromEdge"
    }
}
