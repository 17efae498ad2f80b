// Stands in for the IMG.LY SDK's VideoClip (ly.img.android.pesdk.backend.model), which is not served.
package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * One clip of the video composition: its source, trim (startTime/endTime, nanoseconds in the
 * source) and place in the composition (global times, neighbours). Implemented by
 * VideoCompositionSettings' parts.
 */
interface VideoClip {
  val videoSource: VideoSource
  val audioSource: AudioSource
  var startTime: Long
  var endTime: Long
  val nextPart: VideoClip?
  val previousPart: VideoClip?
  val globalStartTime: Long
  val globalEndTime: Long
  val duration: Long
  val sourceDuration: Long
  val isTrimmed: Boolean
  val isLast: Boolean

  fun addListener(listener: PartChangeListener)
  fun removeListener(listener: PartChangeListener)
  fun globalToInternalTime(globalPresentationTimeInNano: Long, clamp: Boolean): Long
  fun internalToGlobalTime(internalPresentationTimeInNano: Long): Long

  /** Composition time to source time, not held to the trim. */
  fun transformTimeFullRange(globalTimeInNano: Long): Long = globalToInternalTime(globalTimeInNano, false)

  /** Source time back to composition time. */
  fun transformTimeFullRangeReverse(internalTimeInNano: Long): Long = internalToGlobalTime(internalTimeInNano)

  fun getEndTimeNanos(): Long = endTime

  /** The composition time of the start of the source frame that the composition time falls in. */
  fun alignToFrame(globalTimeInNano: Long): Long {
    val frameRate = videoSource.fetchFormatInfo()?.frameRate ?: return globalTimeInNano
    val frame = VideoSource.durationInNanoToFrame(transformTimeFullRange(globalTimeInNano), frameRate)
    return transformTimeFullRangeReverse(VideoSource.framesDurationInNano(frame, frameRate))
  }

  object Timing {
    /** Composition time to the clip's source time, held to its trim. */
    fun VideoClip.toClipTime(globalTimeInNano: Long): Long = globalToInternalTime(globalTimeInNano, true)
  }
}
