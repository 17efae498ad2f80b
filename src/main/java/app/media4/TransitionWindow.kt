/*
 * Maps an absolute time to 0–1 progress inside a start–end window; midTime is the integer
 * midpoint.
 */
package app.media4

class TransitionWindow(
    val transitionNumber: Int,
    val startTime: Int,
    val endTime: Int
) {
    val midTime: Int = (startTime + endTime) / 2

    private val duration = endTime - startTime

    /**
     * Times before startTime clamp to 0 and times after endTime clamp to 1.
     */
    fun getProgress(time: Long): Float = (time - startTime).toFloat().div(duration).coerceIn(0f..1f)

    override fun toString(): String = "($transitionNumber. [$startTime-$endTime])"
}
