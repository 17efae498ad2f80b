/*
 * Reads mixed PCM audio for a video composition: each clip's audio is placed at its position on
 * the composition timeline, plus an optional overlay track offset by its start time and the trim
 * start. Each clip gets its own PCMAudioData, cached per clip under a fair lock, while the overlay
 * reader is rebuilt when the overlay's source changes. readData and getBufferFillRate both hold
 * the part list read lock while walking the parts. release frees the mix buffer, the overlay
 * reader and every cached clip reader.
 */
package ly.img.android.pesdk.backend.decoder.sound

import android.util.Log

import java.io.IOException
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import ly.img.android.pesdk.backend.encoder.MultiAudio
import ly.img.android.pesdk.backend.model.VideoClip
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerAware
import ly.img.android.pesdk.utils.AudioReader
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference

import ly.img.android.pesdk.utils.RangeUtils

open class AudioCompositionPCMData(override var stateHandler: StateHandler, autoPreBuffer: Boolean = false) : AudioReader, StateHandlerAware {

    val videoCompositionSettings: VideoCompositionSettings by lazy { stateHandler.getStateModel(VideoCompositionSettings::class.java) as VideoCompositionSettings }
    val audioOverlaySettings: AudioOverlaySettings by lazy { stateHandler.getStateModel(AudioOverlaySettings::class.java) as AudioOverlaySettings }
    val trimSettings: TrimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) as TrimSettings }

    /**
     * Keyed by the clip itself, so clips that compare equal share one reader.
     */
    private val pcmCaches: HashMap<Any, PCMAudioData> = HashMap()
    /**
     * Fair lock guarding pcmCaches for getPcm and clearUnusedPcmCache.
     */
    private val cachesLock = ReentrantLock(true)

    /**
     * The first lambda compares the held data's source with the current overlay source, the second
     * releases old data, and the factory yields null when no overlay is set.
     */
    private val audioOverlayPcm = SingletonReference(
            { it?.audioSource != audioOverlay?.audioSource },
            { it?.release() }
    ) { audioOverlay?.audioSource?.let { PCMAudioData(it, autoPreBuffer) } }

    private var mixBufferCache = ConditionalCache<ShortArray>()


    val audioOverlay: AudioTrackAsset? get() = audioOverlaySettings.audioOverlay

    /**
     * Sample index of the clip's start within its own source.
     */
    private fun VideoClip.firstIndex(destinationSampleRate: Int) =
            PCMAudioData.timeToSampleIndex(startTime, destinationSampleRate)

    private fun getPcm(clip: VideoClip): PCMAudioData =
            cachesLock.withLock {
                pcmCaches.getOrPut(clip) {
                    Log.i("audio", "create PCM fetch this " + clip.audioSource.fetchMetadata().title)
                    PCMAudioData(clip.audioSource)
                }
            }

    /**
     * Sample index where the clip begins on the composition timeline; subtracting it maps output
     * indices to clip-local ones.
     */
    private fun VideoClip.indexShiftOf(destinationSampleRate: Int) =
            PCMAudioData.timeToSampleIndex(globalStartTime, destinationSampleRate)

    private fun VideoClip.lastIndex(destinationSampleRate: Int) =
            PCMAudioData.timeToSampleIndex(endTime, destinationSampleRate)

    /**
     * Releases and drops every cached clip reader, so the next getPcm call for a clip creates a
     * fresh one.
     */
    protected fun clearUnusedPcmCache() {
        cachesLock.withLock {
            pcmCaches.values.forEach { it.release() }
            pcmCaches.clear()
        }
    }

    /**
     * Returns the lowest fill rate, starting from 1, among the clips and the overlay at minIndex.
     * A clip counts only while its mapped position lies before its last index, and that position
     * is clamped up to the clip's first index; the overlay position is clamped up to 0.
     */
    open fun getBufferFillRate(startIndex: Long, minIndex: Long, destinationSampleRate: Int): Float {
        var level = 1f
        videoCompositionSettings.acquirePartListReadLock()
        try {
            val parts = videoCompositionSettings.parts

            val relativeOutputIndex = PCMAudioData.timeToSampleIndex(minIndex, destinationSampleRate)
            parts.forEach { part ->
                val relSeekPosition = relativeOutputIndex - part.indexShiftOf(destinationSampleRate)
                val inputStartFrame = part.firstIndex(destinationSampleRate)
                if (relSeekPosition < part.lastIndex(destinationSampleRate)) {
                    level = RangeUtils.atMost(level, getPcm(part).getBufferFillRate(startIndex,
                            RangeUtils.atLeast(relSeekPosition, inputStartFrame), destinationSampleRate))
                }
            }

            val overlayStartIndex = PCMAudioData.timeToSampleIndex(audioOverlaySettings.startInNanoseconds, destinationSampleRate)
            audioOverlayPcm.value?.let { overlay ->
                val relSeekPosition = relativeOutputIndex - overlayStartIndex
                level = RangeUtils.atMost(level, overlay.getBufferFillRate(startIndex,
                        RangeUtils.atLeast(relSeekPosition, 0L), destinationSampleRate))
            }
        } finally {
            videoCompositionSettings.releasePartListReadLock()
        }
        return level
    }

    @Throws(IOException::class)
    override fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long {
        val overlayLevel = audioOverlaySettings.audioLevel
        // The trim start shifts the overlay so it stays aligned with the trimmed output.
        val trimShift = trimSettings.clampedStartTime
        videoCompositionSettings.acquirePartListReadLock()
        try {
            val parts = videoCompositionSettings.parts

            if (overlayLevel < 1f) {
                // Reuse the cached mix buffer while its size matches, otherwise replace it
                val cache = mixBufferCache
                val condition = cache.condition
                // Only a cached buffer of exactly buffer.size counts as valid; a missing or
                // different-sized one is destroyed and replaced below.
                condition.isValid = cache.value?.let { it.size == buffer.size } ?: false
                var cachedBuffer = condition.cache.value
                if (cachedBuffer == null || !condition.isValid) {
                    if (cachedBuffer != null) {
                        condition.cache.destroy(cachedBuffer)
                    }
                    cachedBuffer = ShortArray(buffer.size)
                    condition.cache.value = cachedBuffer
                }
                val mixBuffer: ShortArray = cachedBuffer

                parts.forEach { part ->
                    val inputStartFrame = part.firstIndex(destinationSampleRate)
                    val inputEndFrame = part.lastIndex(destinationSampleRate)
                    // Maps the output index into the clip's source, e.g. a clip at timeline index
                    // 48000 with source start 0 gives 0 for startIndex 48000, which lies inside
                    // the clip's range.
                    val relSeekPosition = startIndex - part.indexShiftOf(destinationSampleRate) + inputStartFrame

                    // Clips that do not cover startIndex add nothing, and the inclusive range also
                    // admits a position equal to the end index.
                    if (relSeekPosition in inputStartFrame..inputEndFrame) {
                        val pcmDataReader = getPcm(part)
                        pcmDataReader.readData(mixBuffer, relSeekPosition,
                                destinationSampleRate, destinationOutputChannelCount)
                        MultiAudio.mixSamples(buffer, mixBuffer)
                    }
                }

                if (overlayLevel >= -1f)
                    audioOverlayPcm.value?.let { pcmDataReader ->
                        val overlayStartIndex = PCMAudioData.timeToSampleIndex(
                                audioOverlaySettings.startInNanoseconds - trimShift,
                                destinationSampleRate)
                        // The overlay position is startIndex moved forward by the overlay's
                        // trimmed start offset.
                        pcmDataReader.readData(mixBuffer, startIndex + overlayStartIndex,
                                destinationSampleRate, destinationOutputChannelCount)
                        MultiAudio.mixSamples(buffer, mixBuffer, overlayLevel)
                    }
            } else audioOverlayPcm.value?.let { pcmDataReader ->
                val overlayStartIndex = PCMAudioData.timeToSampleIndex(
                        audioOverlaySettings.startInNanoseconds - trimShift, destinationSampleRate)
                pcmDataReader.readData(buffer, startIndex + overlayStartIndex,
                        destinationSampleRate, destinationOutputChannelCount)
            }
        } finally {
            videoCompositionSettings.releasePartListReadLock()
        }

        return startIndex + buffer.size / destinationOutputChannelCount
    }

    /**
     * The overlay reader is destroyed even if its source has not changed.
     */
    override fun release() {
        mixBufferCache.clear()
        audioOverlayPcm.forceDestroy()
        pcmCaches.values.forEach { it.release() }
        pcmCaches.clear()
    }
}
