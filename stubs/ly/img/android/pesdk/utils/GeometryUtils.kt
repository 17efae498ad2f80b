// Stands in for the IMG.LY PhotoEditor SDK's GeometryUtils (ly.img.android.pesdk.utils), which is not served:
// distance and angle between two points.
package ly.img.android.pesdk.utils

import kotlin.math.atan2
import kotlin.math.sqrt

object GeometryUtils {
    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt(dx * dx + dy * dy)
    }

    /** Angle of the line from (x1, y1) to (x2, y2), in degrees. */
    @JvmStatic
    fun angle(x1: Float, y1: Float, x2: Float, y2: Float): Float =
        Math.toDegrees(atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())).toFloat()
}

/** Points on the line through (line[0], line[1]) and (line[2], line[3]). */
object GeometryUtils2 {
    @JvmStatic
    fun getXOnLine(line: FloatArray, y: Float): Float {
        val (x1, y1, x2, y2) = line
        return if (y2 == y1) x1 else x1 + (y - y1) * (x2 - x1) / (y2 - y1)
    }

    @JvmStatic
    fun getYOnLine(line: FloatArray, x: Float): Float {
        val (x1, y1, x2, y2) = line
        return if (x2 == x1) y1 else y1 + (x - x1) * (y2 - y1) / (x2 - x1)
    }
}
