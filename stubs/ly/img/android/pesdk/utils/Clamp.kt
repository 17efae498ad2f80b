// Stands in for the IMG.LY PhotoEditor SDK's clamp extensions (ly.img.android.pesdk.utils), which are not served:
// the value held to min first, then to max.
package ly.img.android.pesdk.utils

fun Long.clamp(min: Long, max: Long): Long = if (this > max) max else if (this < min) min else this

/** The value kept between min and max. */
fun Int.limit(min: Int, max: Int): Int = if (this > max) max else if (this < min) min else this
