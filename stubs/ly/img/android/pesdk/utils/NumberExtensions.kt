// Stands in for the IMG.LY SDK's number helpers (ly.img.android.pesdk.utils), which are not served.
package ly.img.android.pesdk.utils

/** value wrapped into 0 until size (also for negative values), e.g. wrap(5, 3) = 2, wrap(-1, 3) = 2. */
fun wrap(value: Int, size: Int): Int = ((value % size) + size) % size

/** The smallest multiple of step that is not below this value, e.g. 1001.ceilToNext(1000) = 2000. */
fun Long.ceilToNext(step: Long): Long = Math.floorDiv(this + step - 1, step) * step

/** Sets every element to 0. */
fun ShortArray.fillZero() = fill(0)
