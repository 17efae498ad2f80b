// Stands in for the IMG.LY SDK's VideoSource (ly.img.android.pesdk.backend.decoder), which is not served: a handle on
// a video by Uri, its video track's format read with MediaExtractor, and the frame/time conversions the editor uses.
package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import ly.img.android.AppContext
import ly.img.android.pesdk.backend.model.ImageSize
import kotlin.math.roundToInt
import kotlin.math.roundToLong

open class VideoSource(val uri: Uri) {

    enum class SOURCE_TYPE { EMPTY, URI }

    val sourceType: SOURCE_TYPE get() = if (uri == Uri.EMPTY) SOURCE_TYPE.EMPTY else SOURCE_TYPE.URI

    class FormatInfo(val native: MediaFormat) {
        private fun int(key: String, default: Int) = if (native.containsKey(key)) native.getInteger(key) else default
        val width: Int get() = int(MediaFormat.KEY_WIDTH, 0)
        val height: Int get() = int(MediaFormat.KEY_HEIGHT, 0)
        /** 0, 90, 180 or 270. */
        val rotation: Int get() = int("rotation-degrees", 0)
        val frameRate: Double get() = int(MediaFormat.KEY_FRAME_RATE, 30).toDouble()
        val durationInNano: Long
            get() = if (native.containsKey(MediaFormat.KEY_DURATION)) native.getLong(MediaFormat.KEY_DURATION) * 1000 else 0L
        /** Size as shown, width and height swapped for a rotation of 90 or 270. */
        val rotatedSize: ImageSize
            get() = if (rotation % 180 == 0) ImageSize(width, height) else ImageSize(height, width)
    }

    private var formatInfo: FormatInfo? = null

    /** The video track's format, read once; null when the source has no video track. */
    fun fetchFormatInfo(): FormatInfo? {
        formatInfo?.let { return it }
        if (sourceType == SOURCE_TYPE.EMPTY) return null
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(AppContext.getAppContext(), uri, null)
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
                    return FormatInfo(format).also { formatInfo = it }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            extractor.release()
        }
        return null
    }

    override fun equals(other: Any?) = other is VideoSource && other.uri == uri
    override fun hashCode() = uri.hashCode()

    companion object {
        @JvmStatic
        fun create(uri: Uri) = VideoSource(uri)

        /** Duration of [frames] frames at [frameRate] fps in nanoseconds. */
        @JvmStatic
        fun framesDurationInNano(frames: Int, frameRate: Double): Long = (frames * 1_000_000_000.0 / frameRate).roundToLong()

        /** The frame that [durationInNano] falls into. */
        @JvmStatic
        fun durationInNanoToFrame(durationInNano: Long, frameRate: Double): Int = (durationInNano * frameRate / 1_000_000_000.0).toInt()

        /** [durationInNano] rounded to the nearest frame start. */
        @JvmStatic
        fun durationSnapToFrame(durationInNano: Long, frameRate: Double): Long =
            framesDurationInNano((durationInNano * frameRate / 1_000_000_000.0).roundToInt(), frameRate)
    }
}
