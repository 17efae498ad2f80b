package ly.img.android.pesdk.backend.encoder

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.math.roundToInt
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableThread
import ly.img.android.pesdk.utils.TerminableThreadLoop
import ly.img.android.pesdk.utils.limit

/**
 * The audio mixer
 *
 * @property outputSampleRate the sample rate of the output track
 */
class MultiAudio(private val outputSampleRate: Int = 48000) {

  /**
   * getMinBufferSize returns bytes; the mixer divides it by 2 because each 16-bit PCM sample takes
   * two bytes.
   */
  private val bufferSize =
      AudioTrack.getMinBufferSize(outputSampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)

  /**
   * A chunk of PCM samples with the time at which it should be presented.
   */
  private data class SampleInfo(var samples: ShortArray, var presentationTimeUs: Long) {
    val sampleCount: Int
      get() = samples.size

    fun sampleAt(index: Int): Short = samples[index]
  }

  /**
   * Reads samples from two alternating buffers so that an offset just before the current buffer
   * can still be read from the previous one.
   */
  inner class SampleQueue {
    private var queue = LinkedBlockingQueue<SampleInfo>()
    private var silence = SampleInfo(ShortArray(0), 0)
    private var buffers = arrayOf(silence, silence)

    private var readOffset = 0
    private var bufferIndex = 0
    /**
     * Offset of the last sample read; the next fillBuffer call resumes reading from here.
     */
    private var mark = 0
    private var sampleRate = 0
    private var startNanos = 0L
    private var ptsOffsetUs = 0L
    private var muted = false

    private fun restoreMark() {
      readOffset = mark
    }

    private fun readSample(i: Int): Short {
      var offset = i + readOffset
      // Negative offsets read from the end of the previous buffer.
      if (offset < 0) {
        val prevBuffer = buffers[(bufferIndex + 1) % 2]
        return prevBuffer.sampleAt(prevBuffer.sampleCount + offset)
      }

      var buffer = buffers[bufferIndex]

      // Past the current buffer: the other slot is refilled from the queue, or with the empty
      // silence buffer when nothing arrives within one nanosecond.
      if (offset >= buffer.sampleCount) {
        readOffset -= buffer.sampleCount
        bufferIndex = (bufferIndex + 1) % 2
        buffers[bufferIndex] = queue.poll(1, TimeUnit.NANOSECONDS) ?: silence
        buffer = buffers[bufferIndex]

        // A negative presentation time sets startNanos to -1; otherwise the time is scaled by 1000
        // against the nanoTime clock read next.
        if (buffer.presentationTimeUs >= 0) {
          ptsOffsetUs = buffer.presentationTimeUs * 1000
          startNanos = System.nanoTime()
        } else {
          startNanos = -1
        }

        offset = readOffset + i
      }
      mark = offset
      return buffer.sampleAt(offset)
    }

    /**
     * Fill a given buffer with resampled audio samples from this source
     */
    fun fillBuffer(buffer: ShortArray, destinationSampleRate: Int): Boolean {
      restoreMark()

      // Source rate over destination rate, e.g. 44100 to 48000 gives 0.91875.
      val relSampleRate = sampleRate.toFloat() / destinationSampleRate

      for (i in 0 until buffer.size) {
        val sample: Short
        if (relSampleRate == 1f) {
          sample = readSample(i)
        } else {
          // Linear interpolation between the two neighbouring source samples.
          val position = i * relSampleRate
          val lower = Math.floor(position.toDouble()).toFloat()
          val fraction = position - lower
          val upper = Math.ceil(position.toDouble()).toFloat()
          val s1 = readSample(position.toInt())
          val s2 = readSample(upper.toInt())
          sample = (s1 * (1 - fraction) + s2 * fraction).toInt().toShort()
        }
        buffer[i] = sample
        // Muting zeroes the output after the read, so the read position still advances while
        // muted.
        if (muted) buffer[i] = 0
      }
      return true
    }

  }

  private val track = AudioTrack(
      AudioManager.STREAM_MUSIC, outputSampleRate,
      AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
      bufferSize, AudioTrack.MODE_STREAM
  )

  /**
   * Fair lock; the mixer holds the read side while iterating sources.
   */
  private val lock = ReentrantReadWriteLock(true)
  private val sources = hashSetOf<SampleQueue>()
  private val mixerRunnable: (TerminableThreadLoop) -> Unit = {
    while (it.running) {
      // The loop ends once no sources remain; while the track is not playing it spins without
      // waiting.
      if (sources.size <= 0) break

      if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
        continue
      }

      // A fresh zeroed buffer each pass, so mixing the first source into it copies that source.
      val buffer = ShortArray(bufferSize / 2)
      val tempBuffer = ShortArray(bufferSize / 2)
      val lock = lock.readLock()
      lock.lock()
      try {
        sources.forEach { source ->
          if (source.fillBuffer(tempBuffer, outputSampleRate)) {
            mixSamples(buffer, tempBuffer)
          }
        }
      } finally {
        lock.unlock()
      }
      track.write(buffer, 0, buffer.size)
    }
  }

  private val mixerThread = SingletonReference {
    TerminableThread("audio mixer", mixerRunnable).also {
      // The track is put into play before the thread starts, so the play-state check passes from
      // the first pass.
      track.play()
      it.start()
    }
  }

  /**
   * The current state of the audio mixer
   *
   * @property value the matching [AudioTrack] play state
   */
  @Suppress("unused")
  enum class State(val value: Int) {
    PAUSED(AudioTrack.PLAYSTATE_PAUSED),
    PLAYING(AudioTrack.PLAYSTATE_PLAYING),
    STOPPED(AudioTrack.PLAYSTATE_STOPPED);

    companion object
  }

  /**
   * Mixer that can mix raw PCM samples.
   */
  companion object {
    private val defaultInstance by lazy { MultiAudio() }

    /**
     * Mix two samples together.
     *
     * @param firstSample the first sample
     * @param secondSample the second sample
     * @param level the mixing value
     * @return the resulting sample
     */
    fun mixSample(firstSample: Short, secondSample: Short, level: Float = 0F): Int {
      // With level 0 both weights are 1; level 0.5 gives 0.5 and 1, and level -0.5 gives 1 and
      // 0.5.
      val v1 = (1 - level).coerceAtMost(1F)
      val v2 = (level + 1).coerceAtMost(1F)
      val value = (firstSample * v1 + secondSample * v2).roundToInt()
      // At level 0, 20000 + 20000 gives 40000, outside the Short range, and is passed to limit
      // with the Short bounds.
      return value.limit(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
    }

    /**
     * Mix two sample arrays together and writes the result to [result].
     *
     * @param result the first samples and the destination for the result
     * @param samplesToAdd the second samples
     * @param level the mixing value
     */
    fun mixSamples(result: ShortArray, samplesToAdd: ShortArray, level: Float = 0F) {
      // Mixing is in place and index by index, so both arrays must be the same length.
      if (result.size != samplesToAdd.size)
        throw IllegalArgumentException("array size must be equal")

      for (i in result.indices) {
        result[i] = mixSample(result[i], samplesToAdd[i], level).toShort()
      }
    }
  }

}
