/*
 * Feeds the audio mix of a composition into a MediaCodec encoder as PCM samples and writes the
 * encoded output to a shared muxer, using two worker threads. The decode thread reads samples from
 * AudioCompositionPCMData into codec input buffers until the stamped time reaches the limit set
 * through setMaxPresentationTime, then pauses until that limit rises. The encode thread pulls
 * encoded buffers, registers the track with the muxer on the format change and writes samples once
 * the muxer has started. startEncoding must run first. signalEndOfInputStream ends input, and
 * requestStop ends draining and releases the codec and PCM source.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log

import mediaformat.MediaFormatUtils

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.encoder.CodecWrapper
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableThread
import ly.img.android.pesdk.utils.TerminableThreadLoop
import ly.img.android.pesdk.utils.TimeConverter
import ly.img.android.pesdk.utils.ShortArrays

class CompositionAudioEncoder(
    private val stateHandler: StateHandler,
    private val muxer: MuxerWrapper,
    private val codec: CodecWrapper,
    private val startAtNanosecond: Long,
    private val endAtNanosecond: Long
) : VideoEncoder {

    /* BEGIN common values*/
    companion object {
        /**
         * Wait for a free input buffer of 500,000 microseconds, half a second; if none frees up,
         * fillInputBuffer queues nothing that round.
         */
        private const val TIMEOUT_USEC = 500000L
        private const val DEBUG_TAG = "Encoder"

        /**
         * Fallbacks, changeable for the whole process, used when the codec's format lacks the
         * sample rate, channel count or channel mask key.
         */
        @JvmField
        var defaultSampleRate: Int = 44100
        @JvmField
        var defaultChannelCount: Int = 2
        @JvmField
        var defaultChannelMask: Int = AudioFormat.CHANNEL_OUT_STEREO
    }
    /* END common values*/


    /* BEGIN global variables*/
    private var outputEnded = false
    /**
     * Set when fillInputBuffer signals end of input through its endOfStream path;
     * signalEndOfInputStream then skips its own signal.
     */
    private var inputEnded = false

    /**
     * Set by requestStop; the drain loop then exits the first time the codec has no output ready.
     */
    private var stopRequested = false
    /**
     * Written under lock by the caller and read under lock by the decode thread, which exits
     * instead of pausing once this is set.
     */
    @Volatile
    private var endOfInputSignaled = false
    /**
     * Ends the decode loop once set; nothing clears it.
     */
    @Volatile
    private var decodePaused = false

    /**
     * Bound, in nanoseconds of composition time, up to which the decode thread queues input;
     * written under lock by setMaxPresentationTime.
     */
    private var maxPresentationTimeNs = 0L

    private var mediaFormat = codec.format
    /**
     * Stays -1 until the codec reports its output format and the muxer returns a track index;
     * drainOutput uses it to decide whether to wait for the muxer.
     */
    private var trackIndex = -1

    /**
     * Reused for every dequeueOutputBuffer call on the encode thread.
     */
    private var bufferInfo = MediaCodec.BufferInfo()

    private var sampleRate = MediaFormatUtils.getInteger(mediaFormat, MediaFormat.KEY_SAMPLE_RATE, defaultSampleRate)
    private var channelCount = MediaFormatUtils.getInteger(mediaFormat, MediaFormat.KEY_CHANNEL_COUNT, defaultChannelCount)

    @Suppress("UNUSED_VARIABLE")
    private val channelMask = MediaFormatUtils.getInteger(mediaFormat, MediaFormat.KEY_CHANNEL_MASK, defaultChannelMask)
    /* END global variables*/

    private var shortBufferCache = ConditionalCache<ShortArray>()

    /* BEGIN global variables IO*/
    private var outputBuffers: OutputBufferCompat = OutputBufferCompat(codec)
    private val inputBuffers by lazy { InputBufferCompat(codec) }
    /* END global variables IO*/


    private var lastPresentationTimeNs : Long = -1

    /* BEGIN fill Buffers only in this**/
    private var readPosition = PCMAudioData.timeToIndex(startAtNanosecond, sampleRate)

    /**
     * The decode thread repeats its last check and decides whether to pause while holding this
     * lock, and setMaxPresentationTime raises the limit and wakes the thread under it, so these
     * steps do not interleave.
     */
    private val lock = ReentrantLock()

    private val decodeThread = SingletonReference {
        TerminableThread("Decoder ${System.nanoTime()}") { loop ->

            while (loop.running && !decodePaused) {
                // The first attempt runs without the lock so steady filling does not contend with
                // callers. Only when the limit seems reached is the check repeated under the lock,
                // where maxPresentationTimeNs is read again.
                if (!fillInputBuffer(maxPresentationTimeNs, false)) {
                    lock.withLock {
                        if (!fillInputBuffer(maxPresentationTimeNs, false)) {
                            if (endOfInputSignaled) {
                                // Input is over and the limit is reached, so the loop ends instead
                                // of pausing.
                                decodePaused = true
                            } else {
                                loop.pause()
                            }
                        }
                    }
                }
            }
        }
    }

    private val pcmData = AudioCompositionPCMData(stateHandler, false)

    private val encodeThread = SingletonReference {
        TerminableThread("Encoder ${System.nanoTime()}") { loop ->
            drainOutput(loop)
        }
    }


    /**
     * Composition time in nanoseconds of the next buffer to queue. It starts at startAtNanosecond
     * in init and advances after each queued buffer.
     */
    private var currentTime: Long
    /**
     * @param maxTime
     * @param endOfStream signals the end of the input stream once maxTime is reached
     * @return Returns true while the current time is before maxTime
     */
    private fun fillInputBuffer(maxTime: Long, endOfStream: Boolean): Boolean {
        // Once the encoder has emitted end of stream, no more input is accepted, and false sends
        // the decode loop to its pause or exit branch.
        if (outputEnded) return false

        try {
            val inputBufferIndex = codec.dequeueInputBuffer(TIMEOUT_USEC)
            if (inputBufferIndex >= 0) {
                // The ByteBuffer is viewed as 16-bit samples in the PCM byte order, so capacity
                // below counts shorts, not bytes.
                val buffer = inputBuffers[inputBufferIndex]?.order(AudioSource.PCM_BYTE_ORDER)?.asShortBuffer()


                if (buffer != null) {
                    buffer.clear()

                    val bufferSize = buffer.capacity()

                    // Reuses the cached array when its length matches this buffer and zeroes it so
                    // no samples from the previous round remain. Otherwise the old array goes to
                    // onRemove and a new array of bufferSize is cached.
                    val tempShortBuffer = with(shortBufferCache.condition) {
                        sameLength = shortBufferCache.cache?.let { it.size == bufferSize } ?: false
                        if (sameLength) {
                            parent.cache?.let { ShortArrays.fillZero(it) }
                        }

                        var cachedArray = parent.cache
                        if (cachedArray == null || !sameLength) {
                            cachedArray?.let { parent.onRemove(it) }
                            cachedArray = ShortArray(bufferSize)
                            parent.cache = cachedArray
                        }
                        cachedArray
                    }

                    // readData fills the array starting at the current sample position and returns
                    // the position after it, which also fixes the timestamp of the next buffer.
                    readPosition = pcmData.readData(tempShortBuffer, readPosition, sampleRate, channelCount)

                    buffer.put(tempShortBuffer).position(0)
                    val newTime = PCMAudioData.indexToTime(readPosition, sampleRate)
                    val flag = when {
                        // The buffer whose end reaches endAtNanosecond carries the end-of-stream
                        // flag.
                        newTime >= endAtNanosecond -> MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        else -> 0
                    }

                    // Size is in bytes, so a 4,096-short array gives 8,192. The timestamp is the
                    // buffer's start relative to startAtNanosecond, in microseconds: currentTime
                    // 1,500,000,000 with a start of 500,000,000 gives 1,000,000.
                    codec.queueInputBuffer(
                        inputBufferIndex,
                        0,
                        tempShortBuffer.size * Short.SIZE_BYTES,
                        TimeConverter.convert(
                            currentTime - startAtNanosecond,
                            TimeUnit.NANOSECONDS,
                            TimeUnit.MICROSECONDS
                        ), flag
                    )
                    currentTime = newTime
                }
            }
        } catch (exc: Exception) {
            // Errors are only printed; the time check below still runs, so the loop tries again.
            exc.printStackTrace()
        }

        // Decided by time alone, so a dequeue timeout still returns true while below maxTime and
        // the loop tries again.
        val hasMoreInput = currentTime < maxTime
        if (endOfStream && !hasMoreInput) {
            inputEnded = true
            codec.signalEndOfInputStream()
        }
        return hasMoreInput
    }
    /* END fill Buffers only in this**/



    /* BEGIN drain Buffers only in this**/
    private fun drainOutput(thread: TerminableThreadLoop) {
        while (thread.running && !outputEnded) {

            // Once the track is added, samples cannot be written until the muxer has started.
            // Before that, the loop keeps polling so it can see the format change.
            if (!muxer.isStarted && trackIndex != -1) {
                Thread.sleep(1L)
                continue
            }

            // A timeout of 0 makes this a non-blocking poll, so the loop spins while the codec has
            // nothing ready.
            when (val bufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0)) {
                MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                // The track is registered here from the output format, before any sample is
                // written.
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val format = codec.codec.outputFormat

                    trackIndex = muxer.addTrack(format)

                }
                // Nothing is pending; after requestStop, this is where draining stops.
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (stopRequested) {
                        thread.running = false
                    }
                }
                else -> when {
                    bufferIndex < 0 -> Log.w(DEBUG_TAG, "unexpected result from audioEncoder.dequeueOutputBuffer: $bufferIndex")
                    else -> {
                        val encodedData =
                            outputBuffers[bufferIndex] ?: throw RuntimeException("EncoderOutputBuffer $bufferIndex was null.")


                        // Rounds the microsecond stamp up to the last nanosecond inside it, so
                        // 2,000 µs gives 2,000,999 ns.
                        lastPresentationTimeNs = bufferInfo.presentationTimeUs * 1000 + 999L

                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            // The codec config data was pulled out and fed to the muxer when we got the
                            // INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        } else if (bufferInfo.size != 0) {
                            // Narrows the buffer to the valid range so the muxer reads exactly
                            // bufferInfo.size bytes starting at bufferInfo.offset.
                            encodedData.position(bufferInfo.offset)
                            encodedData.limit(bufferInfo.offset + bufferInfo.size)
                            muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
                        }

                        // The buffer is released in every case, config or empty included, so the
                        // codec gets it back.
                        codec.releaseOutputBuffer(bufferIndex, false)
                        // Checked after writing so the flagged buffer's data, if any, is written
                        // first. Setting outputEnded ends this loop and makes fillInputBuffer
                        // refuse further input.
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            outputEnded = true
                        }
                    }
                }
            }
        }
    }
    /* END drain Buffers only in this**/



    private fun releaseResources() {
        // Runs inside requestStop's destroy callback, after the encode thread is terminated.
        codec.stop()
        codec.release()
        pcmData.release()
    }
    /**
     * Raises the bound for the decode thread and wakes that thread if it exists; called before
     * startEncoding, it only stores the value.
     */
    fun setMaxPresentationTime(maxPresentationTimeInNanoseconds: Long) {
        lock.withLock {
            this.maxPresentationTimeNs = maxPresentationTimeInNanoseconds
            decodeThread.ifExists?.wakeUp()
        }
    }

    /**
     * The flag is set under the lock so the decode thread's final check sees it. The decode thread
     * is then destroyed, and the codec is told of end of input only if neither input nor output
     * has ended; failures are printed.
     */
    fun signalEndOfInputStream() {
        lock.withLock {
            endOfInputSignaled = true
        }
        decodeThread.destroy {
            it.terminate(false)
        }

        if (!outputEnded && !inputEnded) {
            try {
                codec.signalEndOfInputStream()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The codec is started before either thread, since both threads dequeue buffers right away.
     */
    fun startEncoding() {
        codec.start()
        decodeThread.value.start()
        encodeThread.value.start()
    }

    /**
     * Does nothing if the encode thread was never created. stopRequested is set before termination
     * so the drain loop can exit at its next empty poll.
     */
    fun requestStop() {
        if (encodeThread.exists()) {
            stopRequested = true
            encodeThread.destroy {
                it.terminate(false)
                releaseResources()
            }
        }
    }

    init {
        // Registers with the muxer at construction; currentTime is assigned here, after all
        // property initializers have run.
        muxer.addEncoder(this)
        currentTime = startAtNanosecond
    }
}
