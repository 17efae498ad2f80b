// Stands in for the IMG.LY SDK's PCMAudioData (ly.img.android.pesdk.utils), which is not served: the audio of an
// AudioSource decoded (MediaCodec) to 16 bit PCM in memory, read back at any sample rate and channel count.
package ly.img.android.pesdk.utils

import android.media.MediaCodec
import android.media.MediaFormat
import ly.img.android.pesdk.backend.decoder.AudioSource
import java.nio.ShortBuffer
import kotlin.concurrent.thread

class PCMAudioData @JvmOverloads constructor(val audioSource: AudioSource, autoPreBuffer: Boolean = false) : AudioReader {

    private class Pcm(val samples: ShortArray, val sampleRate: Int, val channelCount: Int)

    @Volatile
    private var pcm: Pcm? = null
    private val lock = Object()

    init {
        if (autoPreBuffer) thread(name = "PCM decoder") { decoded() }
    }

    private fun decoded(): Pcm = synchronized(lock) { pcm ?: decode().also { pcm = it } }

    private fun decode(): Pcm {
        val (extractor, format) = audioSource.openExtractor() ?: return Pcm(ShortArray(0), 44100, 1)
        var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val out = ArrayList<ShortArray>()
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputEnded = false
            while (true) {
                if (!inputEnded) {
                    val index = codec.dequeueInputBuffer(10_000)
                    if (index >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                        inputEnded = size < 0
                        codec.queueInputBuffer(index, 0, maxOf(size, 0), if (inputEnded) 0 else extractor.sampleTime,
                            if (inputEnded) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        if (!inputEnded) extractor.advance()
                    }
                }
                val index = codec.dequeueOutputBuffer(info, 10_000)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    sampleRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (index >= 0) {
                    val buffer: ShortBuffer = codec.getOutputBuffer(index)!!.apply {
                        position(info.offset); limit(info.offset + info.size)
                    }.slice().order(AudioSource.PCM_BYTE_ORDER).asShortBuffer()
                    out.add(ShortArray(buffer.remaining()).also { buffer.get(it) })
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            codec.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            codec.release()
            extractor.release()
        }
        val all = ShortArray(out.sumOf { it.size })
        var offset = 0
        out.forEach { it.copyInto(all, offset); offset += it.size }
        return Pcm(all, sampleRate, channels)
    }

    /** 1 once the audio is decoded, 0 before. */
    fun getBufferFillRate(startIndex: Long, minIndex: Long, destinationSampleRate: Int): Float = if (pcm != null) 1f else 0f

    override fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long {
        val data = decoded()
        val frames = buffer.size / destinationOutputChannelCount
        val sourceFrames = data.samples.size / maxOf(1, data.channelCount)
        for (frame in 0 until frames) {
            val sourceFrame = (startIndex + frame) * data.sampleRate / destinationSampleRate
            for (channel in 0 until destinationOutputChannelCount) {
                buffer[frame * destinationOutputChannelCount + channel] =
                    if (sourceFrame in 0 until sourceFrames)
                        data.samples[(sourceFrame * data.channelCount).toInt() + minOf(channel, data.channelCount - 1)]
                    else 0
            }
        }
        return startIndex + frames
    }

    override fun release() {
        synchronized(lock) { pcm = null }
    }

    companion object {
        /** The frame index of [timeInNanoseconds] at [sampleRate]. */
        @JvmStatic
        fun timeToSampleIndex(timeInNanoseconds: Long, sampleRate: Int): Long = timeInNanoseconds * sampleRate / 1_000_000_000L

        @JvmStatic
        fun timeToIndex(timeInNanoseconds: Long, sampleRate: Int): Long = timeToSampleIndex(timeInNanoseconds, sampleRate)

        /** The time in nanoseconds of frame [index] at [sampleRate]. */
        @JvmStatic
        fun indexToTime(index: Long, sampleRate: Int): Long = index * 1_000_000_000L / sampleRate
    }
}
