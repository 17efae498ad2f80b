// Stands in for the IMG.LY SDK's MediaDecoder (ly.img.android.pesdk.backend.decoder), which is not served: one track of
// a media file (the first whose MIME type starts with [mimePrefix]), read as encoded samples (MediaExtractor) or as
// decoded raw frames (MediaCodec).
package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import ly.img.android.AppContext
import java.nio.ByteBuffer

class MediaDecoder(uri: Uri, mimePrefix: String = "video/") {
    private val extractor = MediaExtractor()
    private val format: MediaFormat
    private var decoder: MediaCodec? = null
    private var inputEnded = false

    init {
        extractor.setDataSource(AppContext.getAppContext(), uri, null)
        val track = (0 until extractor.trackCount).first {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true
        }
        extractor.selectTrack(track)
        format = extractor.getTrackFormat(track)
    }

    fun streamingFormat(): MediaFormat = format

    fun createSampleBuffer(): ByteBuffer = ByteBuffer.allocate(
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1024 * 1024
    )

    /** Reads the next encoded sample into [buffer]; at the end, [info] carries BUFFER_FLAG_END_OF_STREAM and size 0. */
    fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        buffer.clear()
        val size = extractor.readSampleData(buffer, 0)
        if (size < 0) {
            info.set(0, 0, info.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        } else {
            val key = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
            info.set(0, size, extractor.sampleTime, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            extractor.advance()
        }
    }

    /**
     * Decodes until one raw frame comes out and hands it to [consumer]; false once the stream has ended.
     */
    fun pullNextRawData(consumer: (MediaCodec.BufferInfo, ByteArray) -> Unit): Boolean {
        val codec = decoder ?: MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).also {
            it.configure(format, null, null, 0)
            it.start()
            decoder = it
        }
        val info = MediaCodec.BufferInfo()
        while (true) {
            if (!inputEnded) {
                val index = codec.dequeueInputBuffer(10_000)
                if (index >= 0) {
                    val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                    if (size < 0) {
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputEnded = true
                    } else {
                        codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val out = codec.dequeueOutputBuffer(info, 10_000)
            if (out >= 0) {
                val buffer = codec.getOutputBuffer(out)!!
                val data = ByteArray(info.size)
                buffer.position(info.offset)
                buffer.get(data)
                codec.releaseOutputBuffer(out, false)
                val ended = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                if (data.isNotEmpty()) consumer(info, data)
                return !ended
            }
        }
    }

    fun release() {
        decoder?.let {
            it.stop()
            it.release()
        }
        decoder = null
        extractor.release()
    }
}
