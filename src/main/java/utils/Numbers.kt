package utils

/** The larger of the two. */
fun Float.max(other: Float): Float = if (this >= other) this else other

/** The smaller of the two. */
fun Int.min(other: Int): Int = if (this <= other) this else other

/** The smaller of the two. */
fun Double.min(other: Double): Double = if (this <= other) this else other
