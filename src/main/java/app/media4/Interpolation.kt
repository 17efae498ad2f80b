/*
 * Interpolation helpers: scalar and point lerp with optional smoothstep easing, lookups in
 * time-keyed maps and waypoint lists normalized to 0..1, an evenly spaced path sampler, and an
 * aspect-ratio scaling matrix. The keyed lookups clamp the time to 0..1, take the nearest keys at
 * or below and at or above it, and blend between them. Inputs must be in ascending time order,
 * because only the first and last keys are checked.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import kotlin.math.floor

class Interpolation {
    companion object {
        fun getViewScale(): Float = viewScale

        private var viewScale = 1.0f

        /**
         * Eases a 0..1 input with zero slope at both ends: 0.25 → 0.15625, 0.5 → 0.5.
         */
        fun smoothstep(t: Float) = t*t*(3f - 2f*t)

        fun progress(start: Float, end: Float, time: Float) =
            ((time - start)/(end-start)).coerceIn(0f, 1f)

        /**
         * With smooth on, lerp(0.25, 0, 10) gives 1.5625 instead of 2.5.
         */
        fun lerp(time: Float, v1: Float, v2: Float, smooth: Boolean): Float {
            val t = if (smooth) smoothstep(time) else time
            return v1*(1.0f - t) + v2*t
        }

        /**
         * Example: {0: 0, 0.5: 10, 1: 4} at 0.75 picks entries 0.5 and 1 with ratio 0.5, giving 7.
         * At exactly 0.5 the same entry is found on both sides and 10 is returned.
         */
        fun interpolateMap(map : Map<Float, Float>, currTime : Float) : Float {
            if (map.size < 3 || map.entries.first().key != 0.0f || map.entries.last().key != 1.0f)
                throw IllegalArgumentException("Map must have at least 3 entries, first at time 0, last at time 1 ${map.entries.map { "${it.key} - ${it.value }" }.joinToString() }")
            val filled = currTime.coerceIn(0.0f, 1.0f)
            // Always finds an entry: the first key is 0 and the time is clamped to at least 0.
            val leftPoint = map.entries.last { it.key <= filled }
            for (rightPoint in map.entries) {
                if (rightPoint.key >= filled) {
                    if (leftPoint ===rightPoint)
                        return leftPoint.value
                    val deltaTime = rightPoint.key - leftPoint.key
                    val ratio = (filled - leftPoint.key)/deltaTime
                    return leftPoint.value*(1 - ratio) + rightPoint.value*ratio
                }
            }
            throw NoSuchElementException("Collection contains no element matching the predicate.")
        }
        fun lerpPoint(time: Float, p1: PointF, p2: PointF, smooth: Boolean): PointF {
            return PointF(lerp(time, p1.x, p2.x, smooth), lerp(time, p1.y, p2.y, smooth))
        }

        /**
         * Points are taken as evenly spaced. With 5 points, time 0.6 gives virtual index 2.4,
         * which blends points 2 and 3 by 0.4. At time 1 both indices are the last point. At least
         * one point is needed.
         */
        fun interpolatePath(animation: List<PointF>, currTime: Float): PointF {
            val virtualIndex = currTime.coerceIn(0f, 1f) *(animation.size - 1)
            val index1 = floor(virtualIndex).toInt()
            val index2 = (index1 + 1).coerceAtMost(animation.size - 1)
            val point1 = animation[index1]
            val point2 = animation[index2]
            val partialTime = virtualIndex - index1
            return PointF(point1.x + partialTime *(point2.x - point1.x),
                point1.y + partialTime*(point2.y - point1.y)
            )
        }

        /**
         * Returns the stored waypoint itself when the time hits one exactly; otherwise it builds a
         * new waypoint stamped with the clamped time. Example with (0, y −6.5) and (1, y 6.5) and
         * smoothed position, at 0.25: smoothstep gives 0.15625, so y = −4.46875.
         */
        fun findWaypoint(
            animation: List<AnimationWaypoint>,
            animationTime: Float,
            smooth: SmoothingFlags
        ): AnimationWaypoint {
            if (animation.size <= 1) {
                throw IllegalArgumentException("Animation must have at least two waypoints")
            }
            if (animation.first().time != 0f) {
                throw IllegalArgumentException("first waypoint must have time == 0.0")
            }
            if (animation.last().time != 1f) {
                throw IllegalArgumentException("last waypoint must hav time == 1.0")
            }

            val currTime = animationTime.coerceIn(0f, 1f)
            // If several waypoints share the current time, left is the last of them and right the
            // first. Their times match, so the later one is returned.
            val leftPoint = animation.last { it.time <= currTime }
            val rightPoint = animation.first { it.time >= currTime }
            if (rightPoint.time == leftPoint.time)
                return leftPoint
            val timeSegment = progress(leftPoint.time, rightPoint.time, currTime)
            val waypoint = AnimationWaypoint(
                currTime,
                lerpPoint(
                    timeSegment,
                    leftPoint.pos,
                    rightPoint.pos,
                    smooth.isSmoothPosition()
                ),
                lerpPoint(
                    timeSegment,
                    leftPoint.scale,
                    rightPoint.scale,
                    smooth.isSmoothScale()
                ),
                lerp(
                    timeSegment,
                    leftPoint.rotation,
                    rightPoint.rotation,
                    smooth.isSmoothRotation()
                )
            )
            return waypoint
        }

        /**
         * Any previous contents are discarded. Both branches give x = viewScale × 1.7777778 / ar
         * and y = viewScale × 1.7777778. For example, ar = 0.5 gives 3.56 and 1.78, and ar = 2
         * gives 0.89 and 1.78.
         */
        fun setAspectMatrix(matrix : FloatArray, ar: Float) {
            Matrix.setIdentityM(matrix, 0)
            // 1.7777778 = 16:9

            if (ar < 1.0f) {
                Matrix.scaleM(matrix, 0,
                    getViewScale() / ar * 1.7777778f, getViewScale() * 1.7777778f, 1f)
            } else {
                val ratio = 1.7777778f / ar
                Matrix.scaleM(matrix, 0,
                    getViewScale() * ratio, getViewScale() * ar * ratio, 1f)
            }
        }

        /**
         * Same search as interpolateMap, done per coordinate. On an exact key hit it returns the
         * map's own PointF rather than a copy, so callers must not modify it.
         */
        fun interpolatePointMap(map : Map<Float, PointF>, currTime : Float) : PointF {
            if (map.size < 3 || map.entries.first().key != 0.0f || map.entries.last().key != 1.0f)
                throw IllegalArgumentException("Map must have at least 3 entries, first at time 0, last at time 1")
            val filled = currTime.coerceIn(0.0f, 1.0f)
            val leftPoint = map.entries.last { it.key <= filled }
            for (rightPoint in map.entries) {
                if (rightPoint.key >= filled) {
                    if (leftPoint ===rightPoint)
                        return leftPoint.value
                    val deltaTime = rightPoint.key - leftPoint.key
                    val ratio = (filled - leftPoint.key)/deltaTime
                    return PointF(
                        leftPoint.value.x*(1 - ratio) + rightPoint.value.x*ratio,
                        leftPoint.value.y*(1 - ratio) + rightPoint.value.y*ratio,
                    )
                }
            }
            throw NoSuchElementException("Collection contains no element matching the predicate.")
        }

    }
}
