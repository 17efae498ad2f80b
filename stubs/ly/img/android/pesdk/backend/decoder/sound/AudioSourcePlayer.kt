// Stands in for the IMG.LY SDK's AudioSourcePlayer (ly.img.android.pesdk.backend.decoder.sound), which is not served:
// plays the PCM of an AudioReader through an AudioTrack on its own thread, from the video's playback time.
package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.AudioReader
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.TerminableThread

/**
 * @param followVideoTime on play, start at the VideoState's playback time (else where it stopped).
 * @param releaseReader release the [reader] with this player.
 */
class AudioSourcePlayer(
    private val stateHandler: StateHandler,
    private val reader: AudioReader,
    private val followVideoTime: Boolean = true,
    private val releaseReader: Boolean = true
) {
    private val sampleRate = 44100
    private val channelCount = 2
    private val bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        .coerceAtLeast(4096)

    @Suppress("DEPRECATION")
    private val track = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM)

    @Volatile
    private var position = 0L
    private var thread: TerminableThread? = null

    val isPlaying: Boolean get() = thread != null

    @Synchronized
    fun play() {
        if (thread != null) return
        if (followVideoTime) {
            position = PCMAudioData.timeToSampleIndex(stateHandler.getStateModel(VideoState::class.java).playbackTime, sampleRate)
        }
        track.play()
        thread = TerminableThread("AudioSourcePlayer") { loop ->
            val buffer = ShortArray(bufferSize / 2)
            while (loop.running) {
                position = reader.readData(buffer, position, sampleRate, channelCount)
                track.write(buffer, 0, buffer.size)
            }
        }.also { it.start() }
    }

    /** Stops the sound and keeps the position. */
    @Synchronized
    fun pause() {
        thread?.terminate()
        thread = null
        track.pause()
    }

    /** Stops the sound and goes back to the start. */
    @Synchronized
    fun stop() {
        pause()
        track.flush()
        position = 0L
    }

    fun release() {
        stop()
        track.release()
        if (releaseReader) reader.release()
    }
}
