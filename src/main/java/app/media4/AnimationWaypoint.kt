/*
 * Holds one keyframe of a 2D transform: a time, a position, a per-axis scale and a rotation.
 * Equality and hash cover all four fields, so two waypoints with the same values compare equal.
 */
package app.media4

import android.graphics.PointF

class AnimationWaypoint(
    val time: Float,
    val pos: PointF,
    val scale: PointF,
    val rotation: Float) {
    /** Utility for single-valued scale. */
    constructor(
            waypointTime: Float,
            waypointPosition: PointF,
            waypointScale: Float,
            degrees: Float) : this(waypointTime, waypointPosition, PointF(waypointScale, waypointScale), degrees)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnimationWaypoint) return false

        // Float.compareTo is used instead of == so that NaN equals NaN and 0.0 differs from -0.0,
        // which keeps equals consistent with Float.hashCode.
        if (time.compareTo(other.time) != 0) return false
        // pos and scale are compared by their x and y values through PointF.equals.
        if (pos != other.pos) return false
        if (scale != other.scale) return false
        if (rotation.compareTo(other.rotation) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same four fields that equals checks with the usual multiply-by-31 scheme,
        // so equal waypoints always hash equally.
        var result = time.hashCode()
        result = 31 * result + pos.hashCode()
        result = 31 * result + scale.hashCode()
        result = 31 * result + rotation.hashCode()
        return result
    }

    override fun toString(): String {
        return "AnimationWaypoint(time=$time, pos=$pos, scale=$scale, rotation=$rotation)"
    }
}
