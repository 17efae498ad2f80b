// Stands in for the IMG.LY SDK's AudioSource (ly.img.android.pesdk.backend.decoder), which is not served: a parcelable
// handle on the audio of a file or of a video source, read with MediaExtractor / MediaMetadataRetriever.
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.AppContext
import java.nio.ByteOrder

open class AudioSource(val uri: Uri) : Parcelable {

    /** The audio track's format; [native] is the extractor's MediaFormat. */
    class FormatInfo(val native: MediaFormat) {
        val durationInNano: Long
            get() = if (native.containsKey(MediaFormat.KEY_DURATION)) native.getLong(MediaFormat.KEY_DURATION) * 1000 else 0L
        val durationInSeconds: Int get() = (durationInNano / 1_000_000_000L).toInt()
        val sampleRate: Int get() = native.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channelCount: Int get() = native.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    }

    class Metadata(val title: String?, val artist: String?, val cover: Bitmap?)

    /** Opens an extractor on the source, selected on its first audio track; null without one. */
    fun openExtractor(): Pair<MediaExtractor, MediaFormat>? {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(AppContext.getAppContext(), uri, null)
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    extractor.selectTrack(i)
                    return extractor to format
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        extractor.release()
        return null
    }

    fun fetchFormatInfo(): FormatInfo? = openExtractor()?.let { (extractor, format) ->
        extractor.release()
        FormatInfo(format)
    }

    fun fetchMetadata(): Metadata {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(AppContext.getAppContext(), uri)
            val art = retriever.embeddedPicture
            Metadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                art?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            )
        } catch (e: Exception) {
            Metadata(null, null, null)
        } finally {
            retriever.release()
        }
    }

    override fun equals(other: Any?) = other is AudioSource && other.uri == uri
    override fun hashCode() = uri.hashCode()

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
    }

    companion object {
        /** Byte order of the 16 bit PCM that MediaCodec reads and writes. */
        @JvmField
        val PCM_BYTE_ORDER: ByteOrder = ByteOrder.nativeOrder()

        @JvmStatic
        fun create(uri: Uri) = AudioSource(uri)

        /** The audio track of a video source. */
        @JvmStatic
        fun create(videoSource: VideoSource) = AudioSource(videoSource.uri)

        @JvmField
        val CREATOR = object : Parcelable.Creator<AudioSource> {
            override fun createFromParcel(source: Parcel) =
                AudioSource(source.readParcelable<Uri>(Uri::class.java.classLoader)!!)
            override fun newArray(size: Int) = arrayOfNulls<AudioSource>(size)
        }
    }
}
