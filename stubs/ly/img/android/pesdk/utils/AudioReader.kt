// Stands in for the IMG.LY SDK's AudioReader (ly.img.android.pesdk.utils), which is not served: a source of 16 bit PCM
// that fills a buffer from a sample index at the asked sample rate and channel count.
package ly.img.android.pesdk.utils

import java.io.IOException

interface AudioReader {
    /** Fills [buffer] from [startIndex] (in frames at [destinationSampleRate]); returns the index after the last frame. */
    @Throws(IOException::class)
    fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long

    fun release()
}
