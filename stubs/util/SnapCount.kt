// Stands in for the IMG.LY PhotoEditor SDK's count snapping helper (imported as util.snapCount), which is not
// served: rounds a count down to a power of two, so thumbnail steps stay the same while the zoom changes a little.
package util

/** The largest power of two not above [count]; 1 for counts below 2. */
fun snapCount(count: Int): Int = if (count <= 1) 1 else Integer.highestOneBit(count)
