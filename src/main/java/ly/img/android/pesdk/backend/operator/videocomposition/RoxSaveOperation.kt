/*
 * Runs an export one chunk at a time. While EditorSaveState reports an export, each doOperation
 * call makes a saver if none exists, has it do one chunk of work, draws any texture it returns on
 * the preview, and flags the operation dirty until the saver is finished. The saver is kept in
 * EditorSaveState, so it carries over from one call to the next and is cleared when the export
 * ends. When no export runs, the source is passed through at stage size. Counters in the companion
 * object, shared by all instances, decide whether the saver runs at low priority.
 */
package ly.img.android.pesdk.backend.operator.videocomposition

import androidx.annotation.Keep
import delegates.PropertyDelegate
import ly.img.android.opengl.canvas.GlCanvas
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverJPEG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverPNG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverVideo
import ly.img.android.pesdk.utils.ThreadUtils
import programs.DefaultShapeDrawProgram
import java.util.concurrent.atomic.AtomicInteger

/**
 * The save operation.
 */
@Keep
open class RoxSaveOperation : RoxGlOperation() {

    /**
     * Makes sure that starting export rendering and creating the saver happen once per export, and
     * that stopping export rendering is paired with that start.
     */
    private var isStarted = false

    private val loadState: LoadState by lazy { stateHandler.getState(LoadState::class.java) }
    private val showState: EditorShowState by lazy { stateHandler.getState(EditorShowState::class.java) }
    private val saveState: EditorSaveState by lazy { stateHandler.getState(EditorSaveState::class.java) }
    private val saveSettings: SaveSettings by lazy { stateHandler.getState(SaveSettings::class.java) }

    /**
     * Fetches the same state class as saveState; the code reads the export flag and format through
     * this one and the saver through saveState.
     */
    private val editorSaveState: EditorSaveState by lazy { stateHandler.getState(EditorSaveState::class.java) }

    private fun initSaver() {
        // A saver that is already stored, for example one that lived through a GL context loss, is
        // reused rather than replaced.
        if (saveState.roxSaver == null) {
            val saverClass = if (loadState.sourceType == LoadState.SourceType.VIDEO) {
                try {
                    // The video saver is created by reflection; if that fails, a PNG saver is used instead.
                    RoxSaverVideo::class.java.getConstructor(RoxSaveOperation::class.java).newInstance(this) as AbstractRoxSaver
                } catch (e: Exception) {
                    RoxSaverPNG(this)
                }
            } else {
                // A non-video source supports only PNG and JPEG; any other export format throws.
                when (editorSaveState.exportFormat) {
                    ExportFormat.IMAGE_PNG -> RoxSaverPNG(this)
                    ExportFormat.IMAGE_JPEG -> RoxSaverJPEG(this)
                    else -> throw RuntimeException("Can not save unknown format")
                }
            }
            saveState.roxSaver = saverClass
        }
    }

    override fun glSetup(): Boolean = true

    override fun onRelease() {
        super.onRelease()
        // Marks the GL context as lost, so the next doOperation tells the saver to rebuild its GL
        // resources before it does any work.
        contextLost = true
    }

    override fun onRebound() {
        super.onRebound()
    }

    private var contextLost = false

    override fun doOperation(requested: OperationRequest): GlTexture? {
        var result: GlTexture? = null

        // This runs before the export branch, so the saver rebuilds its resources before its next
        // chunk of work.
        if (contextLost) {
            contextLost = false
            saveState.roxSaver?.onGlContextCreated()
        }

        if (editorSaveState.isExporting) {
            if (!isStarted) {
                isStarted = true
                // Headless rendering skips the start and stop calls to ThreadUtils.
                if (!isHeadlessRendered) ThreadUtils.startExportRendering()
                initSaver()
            }

            // initSaver has run by this point, so a missing saver means it was cleared elsewhere
            // during the export.
            val exportSaver = saveState.roxSaver ?: throw RuntimeException("Export Saver lost")

            // The saver runs at low priority only when the preview is hidden and both counters are
            // above zero. For example, with the preview hidden, one low-priority request and one
            // background task, it runs at low priority; if either count is 0, it runs at full
            // priority.
            if (showState.isPreviewVisible || instancedForceLowPriority.get() <= 0 || backgroundTaskCount.get() <= 0) {
                exportSaver.setLowPriority(false)
            } else {
                exportSaver.setLowPriority(true)
            }

            val texture = exportSaver.doAChunkOfWork()
            if (texture != null) {
                showTextureInPreview(texture)
            }

            // When the saver finishes, the edit is saved, the export is marked done, rendering
            // stops once, and the saver is cleared so the next export gets a new one.
            if (exportSaver.isFinished()) {
                saveSettings.product?.saveEdit()
                editorSaveState.finishExport()

                if (isStarted) {
                    isStarted = false
                    if (!isHeadlessRendered) ThreadUtils.stopExportRendering()
                }
                saveState.roxSaver = null
            } else {
                // Marking the operation dirty makes the pipeline call doOperation again for the
                // next chunk.
                flagAsDirty()
            }
        } else {
            // Outside an export, the source is requested without mipmaps, with the rect from (0,0)
            // to the stage width and height given as padding.
            val request = Request.obtain(requested).apply {
                this.requestsMipMap(false)

                val contentRegion = MultiRect.obtainFromInts(0, 0,
                        showState.stageWidth, showState.stageHeight)
                this.padding(contentRegion)
            }
            result = requestSourceAsTexture(request)
            // The request came from a pool, so it is recycled once the texture has been fetched.
            request.recycle()
        }

        return result
    }

    /**
     * The screen shape, on witch the screen texture drawn.
     */
    private val screenShape: GlCanvas by PropertyDelegate { GlCanvas() }


    /**
     * projector program to draw canvas to the screen
     */
    private val drawToScreenProgram: DefaultShapeDrawProgram by PropertyDelegate { DefaultShapeDrawProgram() }

    override val estimatedMemoryConsumptionFactor: Float = 0f


    /**
     * Used to draw the current texture to the screen.
     *
     * @param texture     the GlTexture witch should displayed.
     * @param destination when null, the screen shape is centered in the stage before drawing.
     */
    protected fun showTextureInPreview(texture: GlTexture, destination: MultiRect? = null) {
        // If there is no preview view, nothing is drawn.
        if (showState.previewView != null) {
            if (destination == null) {
                // The mark chains the rects obtained below, so one recycle call after setShape
                // frees them together.
                val mark = RecyclerMark.obtain()

                val fullSourceRect = showState.obtainFullSourceRect()
                mark.getLast().setNext(fullSourceRect)
                mark.setLast(fullSourceRect)
                // Fits the full source's width and height into the stage size, which gives the box
                // the screen shape uses.
                val boxShape = MultiRect.createFitted(
                        fullSourceRect.width().toDouble(),
                        fullSourceRect.height().toDouble(),
                        showState.stageWidth.toDouble(),
                        showState.stageHeight.toDouble())
                mark.getLast().setNext(boxShape)
                mark.setLast(boxShape)

                screenShape.setShape(boxShape, showState.stageWidth, showState.stageHeight)

                mark.recycle()
            }

            // The program must be enabled before the image is set and the shape drawn, and
            // disabled afterwards.
            screenShape.enable(drawToScreenProgram)
            drawToScreenProgram.setImage(texture)
            screenShape.draw()
            screenShape.disable()
        }
    }

    companion object {
        /**
         * Counts low-priority requests across all instances; acquire and release calls must come
         * in pairs, or the counts drift.
         */
        private val instancedForceLowPriority = AtomicInteger(0)
        private val backgroundTaskCount = AtomicInteger(0)

        private val isEditorPaused = java.util.concurrent.atomic.AtomicBoolean(false)

        /** The editor went to the background: a running export goes on as background work. */
        @JvmStatic
        fun pause() {
            // compareAndSet lets repeated pause calls acquire only once, and resume releases only
            // when pause acquired, so the background count stays balanced.
            if (isEditorPaused.compareAndSet(false, true)) acquireBackgroundEncoding()
        }

        /** The editor is in front again. */
        @JvmStatic
        fun resume() {
            if (isEditorPaused.compareAndSet(true, false)) releaseBackgroundEncoding()
        }

        @JvmStatic
        fun acquireBackgroundEncoding() {
            backgroundTaskCount.incrementAndGet()
        }

        @JvmStatic
        fun acquireLowPriorityBackgroundEncoding() {
            instancedForceLowPriority.incrementAndGet()
        }

        @JvmStatic
        fun backgroundEncodingIsRunning(): Boolean {
            return backgroundTaskCount.get() > 0
        }

        @JvmStatic
        fun releaseBackgroundEncoding() {
            backgroundTaskCount.decrementAndGet()
        }

        @JvmStatic
        fun releaseLowPriorityBackgroundEncoding() {
            instancedForceLowPriority.decrementAndGet()
        }
    }
}
