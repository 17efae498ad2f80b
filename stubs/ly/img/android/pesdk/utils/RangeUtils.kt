// Stands in for the IMG.LY PhotoEditor SDK's RangeUtils (ly.img.android.pesdk.utils), which is not served: a value
// kept at or above a minimum, at or below a maximum, or between the two.
package ly.img.android.pesdk.utils

object RangeUtils {
    @JvmStatic fun atLeast(value: Int, min: Int): Int = if (value < min) min else value
    @JvmStatic fun atLeast(value: Long, min: Long): Long = if (value < min) min else value
    @JvmStatic fun atLeast(value: Float, min: Float): Float = if (value < min) min else value
    @JvmStatic fun atLeast(value: Double, min: Double): Double = if (value < min) min else value

    @JvmStatic fun atMost(value: Int, max: Int): Int = if (value > max) max else value
    @JvmStatic fun atMost(value: Long, max: Long): Long = if (value > max) max else value
    @JvmStatic fun atMost(value: Float, max: Float): Float = if (value > max) max else value
    @JvmStatic fun atMost(value: Double, max: Double): Double = if (value > max) max else value

    @JvmStatic fun coerceAtLeast(value: Int, min: Int): Int = atLeast(value, min)
    @JvmStatic fun coerceAtLeast(value: Float, min: Float): Float = atLeast(value, min)
    @JvmStatic fun coerceAtMost(value: Int, max: Int): Int = atMost(value, max)
    @JvmStatic fun coerceAtMost(value: Float, max: Float): Float = atMost(value, max)

    /** [value] between [min] and [max]; min wins when the two cross. */
    @JvmStatic fun clamp(value: Int, min: Int, max: Int): Int = atLeast(atMost(value, max), min)
    @JvmStatic fun clamp(value: Long, min: Long, max: Long): Long = atLeast(atMost(value, max), min)
    @JvmStatic fun clamp(value: Float, min: Float, max: Float): Float = atLeast(atMost(value, max), min)
    @JvmStatic fun clamp(value: Double, min: Double, max: Double): Double = atLeast(atMost(value, max), min)
}
