package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList

/**
 * The codec list and its info array are built once, on first access, and shared afterwards.
 */
object MediaCodecListCompat {

    // Create a lazy kotlin value to pre-create the media codec list lazily
    internal val mediaCodecList: MediaCodecList by lazy { MediaCodecList(MediaCodecList.ALL_CODECS) }
    // Create a lazy kotlin value to pre-create a cache of the MediaCodecInfo list lazily
    internal val mediaCodecCache: Array<MediaCodecInfo> by lazy { mediaCodecList.codecInfos }
    // Create a lazy kotlin value to store the codec count
    val codecCount: Int by lazy { mediaCodecCache.size }

    /**
     * index must lie in 0 until codecCount, otherwise the array access throws.
     */
    fun get(index: Int): MediaCodecInfo = mediaCodecCache[index]

}
