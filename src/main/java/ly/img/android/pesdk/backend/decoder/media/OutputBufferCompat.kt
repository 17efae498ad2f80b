package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec

import java.nio.ByteBuffer

import ly.img.android.pesdk.backend.encoder.CodecWrapper

/**
 * Wraps [MediaCodec.getOutputBuffer] of the given decoder.
 */
class OutputBufferCompat(private val decoder: MediaCodec) {
    constructor(audioCodec: CodecWrapper) : this(audioCodec.codec)

    /**
     * Returns the output buffer of the decoder at the given index.
     */
    operator fun get(index: Int): ByteBuffer? {
        // The index is passed on unchecked, so callers must filter out negative dequeue results.
        return decoder.getOutputBuffer(index)
    }
}
