// Stands in for the IMG.LY SDK's PlaybackTimer (ly.img.android.pesdk.utils), which is not served: the preview's clock,
// in nanoseconds, running with the wall clock while playing and looping inside its range.
package ly.img.android.pesdk.utils

class PlaybackTimer {
    private var rangeStart = 0L
    private var rangeEnd = 0L
    private var playing = false
    private var startedAt = 0L
    private var timeAtStart = 0L

    /** The time without running the clock forward; setting it moves the clock there. */
    var sTime: Long = 0L
        set(value) {
            field = value
            timeAtStart = value
            startedAt = System.nanoTime()
        }

    /** The current time: while playing, the set time plus the time passed, wrapped into the range. */
    val time: Long
        get() {
            if (!playing) return sTime
            val now = timeAtStart + (System.nanoTime() - startedAt)
            return if (hasDuration() && now >= rangeEnd) rangeStart + (now - rangeStart) % (rangeEnd - rangeStart) else now
        }

    fun hasDuration(): Boolean = rangeEnd > rangeStart

    fun changeRange(start: Long, end: Long) {
        rangeStart = start
        rangeEnd = end
    }

    fun changeTime(time: Long) {
        sTime = time
    }

    /** Takes over a time reported by the running playback, unless it is far (over 0.1 s) from the clock. */
    fun autoUpdateTime(time: Long) {
        if (kotlin.math.abs(this.time - time) > 100_000_000L) sTime = time
    }

    fun play() {
        if (!playing) {
            sTime = sTime
            playing = true
        }
    }

    fun pause() {
        if (playing) {
            val now = time
            playing = false
            sTime = now
        }
    }
}
