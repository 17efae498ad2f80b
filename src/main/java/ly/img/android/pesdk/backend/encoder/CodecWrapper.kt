/*
 * Wraps an encoder that AudioCodecFactory creates for a MediaFormat and passes each MediaCodec
 * call straight through to it. Callers start the codec, queue and dequeue buffers, signal end of
 * input, then stop and release it, in the order MediaCodec requires.
 */
package ly.img.android.pesdk.backend.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import media.codec.AudioCodecFactory
import ly.img.android.pesdk.backend.decoder.AudioSource

class CodecWrapper(val format: MediaFormat) {

  /**
   * When the source gives no format info, an empty MediaFormat goes to createEncoder as is.
   */
  constructor(source: AudioSource) : this(source.fetchFormatInfo()?.native ?: MediaFormat())

  /**
   * The codec instance created for [format]
   */
  val codec = AudioCodecFactory.instance.createEncoder(format)

  /**
   * @see MediaCodec.dequeueInputBuffer
   */
  fun dequeueInputBuffer(timeoutUs: Long) = codec.dequeueInputBuffer(timeoutUs)

  /**
   * @see MediaCodec.dequeueOutputBuffer
   */
  fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long) =
    codec.dequeueOutputBuffer(info, timeoutUs)

  @Throws(MediaCodec.CryptoException::class)
  fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
    codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
  }

  fun release() {
    codec.release()
  }

  fun releaseOutputBuffer(index: Int, render: Boolean) {
    codec.releaseOutputBuffer(index, render)
  }

  fun signalEndOfInputStream() {
    codec.signalEndOfInputStream()
  }

  fun start() {
    codec.start()
  }

  fun stop() {
    codec.stop()
  }
}
