/*
 * Encodes one track of a muxer with a MediaCodec encoder, or copies already compressed samples
 * from a source decoder straight into the muxer. A background thread, built on first use and
 * started by start(), drains encoder output and writes it under the track index it gets from the
 * output format change. Meanwhile callers feed input from their own thread through
 * encodeUntil/decodeSourceFrame or end it with signalEndOfInput. The copy path uses addSourceTrack
 * and writeCopiedSample instead and shares endOfStream, bufferInfo and lastPresentationTime with
 * the drain thread. stop() lets the thread finish and only then releases codec and source.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.util.Log
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableThread
import ly.img.android.pesdk.utils.TerminableThreadLoop

@SuppressLint("NewApi")
internal class NativeCodecEncoder(
        private val muxer: MuxerWrapper,
        private var codec: MediaCodec,
        private var startAtNanosecond: Long = 0,
        private var endAtNanosecond: Long = Long.MAX_VALUE,
        private val copySource: MediaDecoder? = null
) : VideoEncoder {

    /**
     * Reused for every copied sample and created on the first writeCopiedSample call, which is
     * also how that method knows it must first skip to a key frame.
     */
    private var sampleBuffer: ByteBuffer? = null

    /**
     * Set by the drain thread when the encoder emits its end-of-stream buffer, or by
     * writeCopiedSample when copying ends; once set, the feed methods return at once.
     */
    private var endOfStream = false

    private var stopRequested = false

    /**
     * Written on the caller's thread and read by the drain thread, hence volatile; once true, the
     * drain loop keeps running until end of stream instead of stopping on an empty dequeue.
     */
    @Volatile
    private var endOfInputSignalled = false

    /**
     * Stays -1 until a track is added, either from the encoder's output format or from
     * addSourceTrack.
     */
    private var trackIndex = -1

    private var bufferInfo = MediaCodec.BufferInfo()
    private var outputBuffers = OutputBufferCompat(codec)
    /**
     * Lazy, so the input buffers are only looked up when raw data is actually fed.
     */
    private val encoderInputBuffers by lazy {
        InputBufferCompat(codec)
    }

    // End of the last encoded sample in nanoseconds, 999 ns after its presentation time
    private var lastPresentationTime: Long = -1

    /**
     * The thread is only built on first access of value, so stop() can test exists() without
     * creating one.
     */
    private val terminableThread = SingletonReference<TerminableThread> {
        TerminableThread("Encoder " + System.nanoTime()) { loop: TerminableThreadLoop ->
            while (loop.running && !endOfStream) {
                // Wait until the muxer is started
                if (!muxer.isStarted && trackIndex != -1) {
                    // A registered track waits here for the muxer to start, since samples can't be
                    // written before then; while the index is still -1 the loop keeps dequeuing so
                    // the format change that adds the track can arrive.
                    Thread.sleep(1)
                } else {
                    // Timeout 0 makes the dequeue non-blocking, so the running flag and the stop
                    // check are tested again on every pass.
                    val encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 0)
                    if (encoderStatus >= 0) {
                        val encoderOutputBuffer = outputBuffers.get(encoderStatus) ?: throw RuntimeException("EncoderOutputBuffer " + encoderStatus + " was null.")

                        // Microseconds to nanoseconds, marking the end of that microsecond: 33,333
                        // µs becomes 33,333,999 ns, and writeCopiedSample, dividing by 1000,
                        // resumes at 33,333 µs.
                        lastPresentationTime = bufferInfo.presentationTimeUs * 1000L + 999

                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && bufferInfo.size != 0) {
                            // The muxer reads only from offset to offset + size, e.g. offset 0 and
                            // size 4,096 set the limit to 4,096.
                            encoderOutputBuffer.position(bufferInfo.offset)
                            encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            muxer.writeSampleData(trackIndex, encoderOutputBuffer, bufferInfo)
                        }

                        // Every dequeued buffer goes back to the codec, whether it was written or
                        // not.
                        codec.releaseOutputBuffer(encoderStatus, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            endOfStream = true
                        }

                    } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // A stop ends the loop only when no output is ready, so pending output is
                        // written first. Once end of input is signalled, it drains until end of stream.
                        if (stopRequested && !endOfInputSignalled) {
                            loop.running = false
                        }
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // nothing to do
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The output format, known only from this status, registers the track;
                        // until then trackIndex is -1.
                        val newFormat = codec.outputFormat
                        trackIndex = muxer.addTrack(newFormat)
                    } else {
                        // let's ignore it
                        Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: $encoderStatus")
                    }
                }
            }
        }
    }

    init {
        muxer.addEncoder(this)
    }

    /**
     * Called only from stop() after the drain thread is terminated, so the codec is no longer
     * dequeued while it is released.
     */
    private fun releaseResources() {
        codec.stop()
        codec.release()
        copySource?.release()
    }

    /**
     * Copies one compressed sample from the source to the muxer without re-encoding. Returns -1
     * with no source or after copying ended, 0 while the muxer hasn't started (nothing is read),
     * otherwise the written sample's time in nanoseconds.
     */
    fun writeCopiedSample(maxPresentationTimeInNanoseconds: Long): Long {
        val decoder = copySource ?: return -1
        if (!muxer.isStarted) return 0
        if (endOfStream) return -1

        val isFirstBuffer = sampleBuffer == null
        val sampleBuffer = sampleBuffer ?: decoder.createSampleBuffer().also { sampleBuffer = it }

        // Nanoseconds back to microseconds to match the source's timestamps; the initial -1 gives
        // 0, so at first only samples before time 0 are skipped.
        val lastPresentationTime = lastPresentationTime / 1000
        var presentationTime: Long
        // Skips samples the encoder already covered, and on the first call also skips until a key
        // frame.
        do {
            decoder.pullNextSampleData(sampleBuffer, bufferInfo)
            presentationTime = bufferInfo.presentationTimeUs
            // Skipping until presentationTime is over last encoding time
        } while ((presentationTime < lastPresentationTime && bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0)
                || (isFirstBuffer && bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME == 0))

        presentationTime *= 1000

        var hasNext = presentationTime < maxPresentationTimeInNanoseconds
        // Reaching the limit or the source end makes this the last sample: it is written with the
        // end-of-stream flag and later calls return -1. With a limit of 5,000,000,000 ns, a sample
        // at 5,000,000 µs is the last.
        if (!hasNext || bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            // we have the end of the source stream - now force drain with a end of stream frame
            bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
            hasNext = false // to break loop
            endOfStream = true
        }

        try {
            muxer.writeSampleData(trackIndex, sampleBuffer, bufferInfo)
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }
        return if (hasNext) {
            presentationTime
        } else {
            -1
        }
    }

    /**
     * Feeds frames until the source ends or a frame reaches the limit; without a copy source
     * decodeSourceFrame returns false at once.
     */
    fun encodeUntil(maxPresentationTimeInNanoseconds: Long, sendEndOfStream: Boolean = false) {
        while (decodeSourceFrame(maxPresentationTimeInNanoseconds, sendEndOfStream)) {
            // Loop until encoding finished
        }
    }

    @Suppress("RedundantIf")
    fun decodeSourceFrame(maxPresentationTimeInNanoseconds: Long, sendEndOfStream: Boolean): Boolean {
        if (endOfStream) return false

        var presentationTimeInNanoseconds = Long.MAX_VALUE
        var hasNext = false
        copySource?.let { decoder ->
            hasNext = decoder.pullNextRawData { sourceInfo, rawData ->
                try {
                    // Waits up to 500,000 µs for a free input buffer; if none comes, nothing is
                    // queued and the time stays Long.MAX_VALUE, which makes the method return
                    // false.
                    val inputBufferId = codec.dequeueInputBuffer(500000)
                    if (inputBufferId >= 0) {
                        val inputBuffer = encoderInputBuffers.get(inputBufferId) ?: return@pullNextRawData

                        inputBuffer.clear()
                        inputBuffer.put(rawData)

                        val presentationTime = sourceInfo.presentationTimeUs
                        // Source time minus start: with start 2,000,000,000 ns and a frame at
                        // 2,500,000 µs, the encoder gets 500,000 µs and the limit check uses
                        // 500,000,000 ns.
                        val frameTimeSourceRelative = presentationTime - startAtNanosecond / 1000
                        val presentationTimeNanoseconds = presentationTime * 1000
                        presentationTimeInNanoseconds = presentationTimeNanoseconds - startAtNanosecond

                        // Frames before the start aren't queued; a frame at or past
                        // endAtNanosecond is queued as the last one.
                        if (frameTimeSourceRelative >= 0) {
                            if (presentationTimeNanoseconds >= endAtNanosecond) {
                                sourceInfo.flags = sourceInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            }
                            codec.queueInputBuffer(inputBufferId,
                                    0,
                                    rawData.size,
                                    frameTimeSourceRelative,
                                    sourceInfo.flags)
                            if (sourceInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                endOfInputSignalled = true
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Ignored
                }
            }

            if (hasNext && presentationTimeInNanoseconds < maxPresentationTimeInNanoseconds) {
                hasNext = true
            } else {
                hasNext = false
            }

            // When asked for and not yet sent, an empty end-of-stream buffer closes the input; if
            // no input buffer frees up within 0.5 s it isn't sent.
            if (sendEndOfStream && !hasNext && !endOfInputSignalled) {
                val eosBufferId = codec.dequeueInputBuffer(500000)
                if (eosBufferId >= 0) {
                    codec.queueInputBuffer(eosBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    endOfInputSignalled = true
                }
            }
        }
        return hasNext
    }


    /**
     * Ends input fed through a surface; on an exception the trace is printed and the flag stays
     * unset.
     */
    fun signalEndOfInput() {
        if (!endOfStream) {
            try {
                codec.signalEndOfInputStream()
                endOfInputSignalled = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * The codec must run before the drain thread dequeues from it.
     */
    fun start() {
        codec.start()
        terminableThread.value.start()
    }

    /**
     * In copy mode no format change arrives from an encoder, so the source's format registers the
     * track; a repeated call keeps the existing index. Requires a copy source.
     */
    fun addSourceTrack() {
        try {
            if (trackIndex < 0) {
                trackIndex = muxer.addTrack(copySource!!.streamingFormat())
            }
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }

    }

    fun stop() {
        if (terminableThread.exists()) {
            // Lets the drain loop exit at its next empty dequeue, or, once end of input was
            // signalled, waits up to 1 s for it to drain until end of stream. Codec and source are
            // released only after the thread is terminated.
            stopRequested = true
            terminableThread.destroy {
                if (endOfInputSignalled) it.join(1000)
                it.terminate(false)
                releaseResources()
            }
        }
    }

    companion object
}
