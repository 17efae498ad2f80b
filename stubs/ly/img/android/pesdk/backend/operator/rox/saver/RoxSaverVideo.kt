// Stands in for the IMG.LY SDK's RoxSaverVideo (ly.img.android.pesdk.backend.operator.rox.saver), which is not served:
// exports a video source frame by frame over the trim range into the output uri (NativeCompositionVideoEncoder).
package ly.img.android.pesdk.backend.operator.rox.saver

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.encoder.video.NativeCompositionVideoEncoder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.operator.videocomposition.RoxSaveOperation
import kotlin.math.roundToInt

class RoxSaverVideo(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

    private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val trimSettings: TrimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) }
    private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private val saveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
    private val saveSettings: VideoEditorSaveSettings by lazy { stateHandler.getStateModel(VideoEditorSaveSettings::class.java) }

    private var encoder: NativeCompositionVideoEncoder? = null
    private var frameRate = 30
    private var startTime = 0L
    private var endTime = 0L

    override fun startExport() {
        val info = loadState.getVideoSource()?.fetchFormatInfo()
        frameRate = saveSettings.exportFrameRate.takeIf { it > 0 } ?: info?.frameRate?.roundToInt() ?: 30
        startTime = trimSettings.clampedStartTime
        endTime = trimSettings.trimEndTime
        val size = info?.rotatedSize ?: saveSettings.exportSize
        // Without an explicit bitrate: 0.25 bits per pixel and frame.
        val bitRate = saveSettings.bitRate.takeIf { it > 0 }
            ?: (size.width * size.height * frameRate * (saveSettings.bitsPerPixel ?: 0.25f)).roundToInt()
        encoder = NativeCompositionVideoEncoder(
            stateHandler, saveState.outputUri ?: return,
            width = size.width, height = size.height, frameRate = frameRate, bitRate = bitRate,
            startAtNanosecond = startTime, endAtNanosecond = endTime,
            iFrameIntervalInSeconds = saveSettings.iFrameIntervalInSeconds,
            exportMuted = trimSettings.isMuted,
            allowMetaTagRotation = saveSettings.allowOrientationMatrixMetadata
        )
    }

    override fun startChunkBench() {}

    override fun processChunk(iterationStep: Int): ProcessResult {
        val encoder = encoder ?: return ProcessResult.DONE
        val time = startTime + VideoSource.framesDurationInNano(iterationStep, frameRate.toDouble())
        if (time >= endTime) return ProcessResult.DONE
        val cropRect = transformSettings.getCachedCropRect(MultiRect.obtain())
        val frame = requestTile(cropRect, 1f, time)
        cropRect.recycle()
        frame ?: return ProcessResult.INIT_PHASE
        encoder.begin()
        encoder.addFrame(frame, time - startTime)
        encoder.clear()
        updatePreviewTexture(frame)
        return ProcessResult.PROCESSING
    }

    override fun interruptChunkBench() {}

    override fun finishingExport() {
        encoder?.finish()
        encoder = null
    }
}
