package math

import kotlin.math.roundToInt

/**
 * Small number helpers shared by the scanner and the editors.
 */
object MathUtils {
    @JvmStatic
    fun floatRange(start: Float, endInclusive: Float): ClosedFloatingPointRange<Float> = start..endInclusive

    @JvmStatic
    fun intRange(start: Int, endInclusive: Int): IntRange = start..endInclusive

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    /** Clamps an index into 0..lastIndex; an empty list (lastIndex -1) gives 0. */
    @JvmStatic
    fun clampIndex(index: Int, lastIndex: Int): Int = index.coerceAtMost(lastIndex).coerceAtLeast(0)

    @JvmStatic
    fun coerceIn(value: Float, range: ClosedFloatingPointRange<Float>): Float = value.coerceIn(range)

    @JvmStatic
    fun roundToPixels(value: Float): Int = value.roundToInt()

    @JvmStatic
    fun round(value: Float): Int = value.roundToInt()

    /** Clamps value into 0..max. */
    @JvmStatic
    fun limit(value: Float, max: Float): Float = value.coerceIn(0f, max)

    /** A Double as an Int, dropping the fraction. */
    @JvmStatic
    fun doubleToInt(value: Double): Int = value.toInt()

    /** A Double as a Long, dropping the fraction. */
    @JvmStatic
    fun doubleToLong(value: Double): Long = value.toLong()

    @JvmStatic
    fun roundToInt(value: Float): Int = value.roundToInt()

    /** A length already scaled by the display density, as whole pixels. */
    @JvmStatic
    fun dpToPx(scaledValue: Float): Int = scaledValue.roundToInt()

    /** A Float as an Int, dropping the fraction. */
    @JvmStatic
    fun toInt(value: Float): Int = value.toInt()

    @JvmStatic
    fun roundToLong(value: Float): Long = kotlin.math.round(value).toLong()

    @JvmStatic
    fun log2(value: Float): Float = kotlin.math.log2(value)

    @JvmStatic
    fun log2(value: Double): Double = kotlin.math.log2(value)

    @JvmStatic
    fun max(a: Float, b: Float): Float = kotlin.math.max(a, b)
}
