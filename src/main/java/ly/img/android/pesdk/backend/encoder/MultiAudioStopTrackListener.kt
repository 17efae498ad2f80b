package ly.img.android.pesdk.backend.encoder

import android.media.AudioTrack
import ly.img.android.pesdk.utils.TerminableThread

/**
 * Terminates the mixer thread and resets the output track.
 */
private class StopTrackListener(private val track: AudioTrack) : (TerminableThread) -> Unit {
  override operator fun invoke(it: TerminableThread) {
    // The thread is terminated first, so it stops writing before the track is stopped and its
    // pending data flushed.
    it.terminate()
    track.stop()
    track.flush()
    track.reloadStaticData()
  }
}
