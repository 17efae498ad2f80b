// Stands in for the IMG.LY SDK's MuxerWrapper (ly.img.android.pesdk.backend.encoder.video), which is not served: one
// MediaMuxer shared by several encoders; it starts once every registered encoder has added its track.
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import ly.img.android.pesdk.backend.encoder.UriStreams
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.ByteBuffer

class MuxerWrapper @Throws(IOException::class) constructor(outputUri: Uri, containerFormat: Int) {

    private val muxer = MediaMuxer(
        UriStreams.openFileDescriptor2(outputUri) ?: throw FileNotFoundException(outputUri.toString()),
        containerFormat
    )
    private val encoders = HashSet<VideoEncoder>()
    private var trackCount = 0

    @Volatile
    var isStarted = false
        private set
    private var isStopped = false

    @Synchronized
    fun addEncoder(encoder: VideoEncoder) {
        encoders.add(encoder)
    }

    fun setOrientation(degrees: Int) {
        muxer.setOrientationHint(degrees)
    }

    /** Adds a track; the last registered encoder's track starts the muxer. */
    @Synchronized
    fun addTrack(format: MediaFormat): Int {
        val index = muxer.addTrack(format)
        trackCount++
        if (trackCount >= encoders.size) {
            muxer.start()
            isStarted = true
        }
        return index
    }

    @Synchronized
    fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        muxer.writeSampleData(trackIndex, buffer, info)
    }

    @Synchronized
    fun stop() {
        if (isStopped) return
        isStopped = true
        if (isStarted) muxer.stop()
        muxer.release()
    }
}
