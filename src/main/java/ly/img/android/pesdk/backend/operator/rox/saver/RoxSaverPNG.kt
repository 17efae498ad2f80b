/*
 * Exports the edited image as a single PNG file. startExport works out the output pixel size and
 * opens the output stream from the save state's URI. The size is either the fixed aspect size from
 * the transform settings or the view size capped at the GPU texture limit. processChunk renders
 * the cropped tile through a color-shift program into a framebuffer texture of that size. It then
 * reads the pixels back and compresses them to the stream in one step, and finishingExport drops
 * the stream reference.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import glprograms.GlProgramPreparePNGData
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.encoder.UriStreams
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.videocomposition.RoxSaveOperation
import kotlin.math.roundToInt
import java.io.OutputStream
import javax.microedition.khronos.opengles.GL10

class RoxSaverPNG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

    /**
     * Output size in pixels, set by startExport and used by processChunk for both the render
     * target and the bitmap.
     */
    private var width = 0
    private var height = 0
    private var outputStream: OutputStream? = null

    private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private val saveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }

    /**
     * Nearest filtering copies texels without interpolation, so the pixels read back match the
     * rendered values.
     */
    private val prepareTexture: GlFrameBufferTexture by AbstractRoxSaver.GlObjectDelegate(true) {
        GlFrameBufferTexture().also { it.setFilter(GL10.GL_NEAREST) }
    }
    private val colorShiftGlProgram: GlProgramPreparePNGData by AbstractRoxSaver.GlObjectDelegate(true) {
        GlProgramPreparePNGData()
    }

    override fun startChunkBench() {
    }

    override fun startExport() {
        val viewRect = showState.getViewRect(MultiRect.obtain())
        // Fit the view size into the largest texture size the GPU supports.
        val customRect = MultiRect.createFitted(
            viewRect.width.toDouble(),
            viewRect.height.toDouble(),
            viewRect.width.toDouble().coerceAtMost(GlTexture.maxSize()),
            viewRect.height.toDouble().coerceAtMost(GlTexture.maxSize())
        )
        // A fixed aspect supplies its own pixel size; otherwise the fitted view size is rounded,
        // so a fitted 1079.6 x 720.4 becomes 1080 x 720.
        if (transformSettings.resolveAspect().isFixed) {
            width = transformSettings.resolveAspect().getAspectWidth()
            height = transformSettings.resolveAspect().getAspectHeight()
        } else {
            width = customRect.width.roundToInt()
            height = customRect.height.roundToInt()
        }

        // Both rects come from the MultiRect pool and go back once their sizes have been copied
        // out.
        customRect.recycle()
        viewRect.recycle()

        // Without an output URI the method returns here and no stream is opened.
        outputStream = UriStreams.openOutputStream2(saveState.outputUri ?: return)
    }

    override fun processChunk(iterationStep: Int): ProcessResult {
        val rotatedRect = MultiRect.obtain()
        val cropRect = transformSettings.getCachedCropRect(rotatedRect)
        val tile = requestTile(cropRect)
        cropRect.recycle()
        // Without a tile nothing is rendered or written on this call.
        if (tile == null) return ProcessResult.INIT_PHASE
        updatePreviewTexture(tile)

        // Render the tile through the color shift program into the prepare texture.
        prepareTexture.setSize(width, height)
        try {
            prepareTexture.bind(true, 0)
            colorShiftGlProgram.prepare()
            colorShiftGlProgram.setInput(tile)
            colorShiftGlProgram.release()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Unbinding in finally restores the framebuffer even when a program step throws; such
            // errors are only printed, and the read-back below still runs.
            prepareTexture.unbind()
        }
        // use closes the stream after the PNG is written, so the whole image goes out in this one
        // call and the result is DONE.
        outputStream.use { stream ->
            val pixelData = prepareTexture.readPixels()
            val bitmap =
                Bitmap.createBitmap(pixelData.pixels, width, height, Bitmap.Config.ARGB_8888)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            bitmap.recycle()
        }

        return ProcessResult.DONE
    }

    override fun interruptChunkBench() {
    }

    override fun finishingExport() {
        outputStream = null
    }
}
