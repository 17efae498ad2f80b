/*
 * Indexes a MediaCodec's input buffers. The CodecWrapper constructor uses the wrapper's codec, and
 * a negative index yields null without touching the codec.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec

import java.nio.ByteBuffer

import ly.img.android.pesdk.backend.encoder.CodecWrapper

/**
 * Wraps [MediaCodec.getInputBuffer], returning null for negative indices.
 */
class InputBufferCompat(var currentDecoder: MediaCodec) {
    constructor(audioCodec: CodecWrapper) : this(audioCodec.codec)

    operator fun get(index: Int): ByteBuffer? {
        return if (index >= 0) {
            currentDecoder.getInputBuffer(index)
        } else null
    }
}
