/*
 * Renders a brush painting as an OpenGL layer and turns touch input into stroke points. Chunks are
 * drawn one at a time into an offscreen chunk buffer, and each finished chunk is merged into a
 * second, accumulating frame buffer. The newest chunk stays in the chunk buffer and is drawn over
 * the frame buffer on each render. Each render pass has a point budget, and when it runs out the
 * layer requests another update to continue. Painting listener callbacks only set the full-redraw
 * flag and request updates, and setup must succeed, which needs non-empty bounds from
 * onBoundsChanged, before the lateinit GL objects exist for rendering.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Rect
import android.opengl.GLES20
import android.view.MotionEvent
import android.widget.Toast
import ly.img.android.ImgLySdk
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlCanvas
import ly.img.android.opengl.canvas.GlLayerUtils
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.brush.drawer.PaintChunkDrawer
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.backend.layer.base.GlObjectLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.TexturedQuad
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.utils.RelativeContext
import ly.img.android.pesdk.utils.ScreenEvent
import kotlin.math.roundToInt
import programs.DefaultShapeDrawProgram
import gl.GlHelper
import strings.Strings

open class PaintGlLayer(stateHandler: StateHandler, private val brushSettings: BrushSettings) :
    GlObjectLayer(stateHandler), Painting.PaintingListener {

    /**
     * The state lookup is deferred until the first access through transformSettings, which happens
     * in renderContent.
     */
    private val transformSettingsLazy = lazy {
        this.stateHandler.getState(TransformSettings::class.java)
    }
    private val transformSettings: TransformSettings
        get() = transformSettingsLazy.value as TransformSettings

    /**
     * Set only in onBoundsChanged, so a touch handled before any bounds arrive would hit an
     * uninitialized lateinit property.
     */
    private lateinit var relativeImageContext: RelativeContext
    /**
     * Maps relative chunk coordinates into the pixel space of the offscreen buffers and is rebuilt
     * whenever their size changes.
     */
    private lateinit var relativeBufferContext: RelativeContext

    /**
     * Holds every chunk already merged, up to chunkIndex, so a render only needs to draw new
     * chunks instead of replaying the whole painting.
     */
    private lateinit var frameBufferTexture: GlFrameBufferTexture
    private lateinit var chunkBufferTexture: GlFrameBufferTexture

    private lateinit var paintChunkDrawer: PaintChunkDrawer

    private lateinit var glDrawScissor: GlClearScissor
    private lateinit var glDisplayScissor: GlClearScissor

    private lateinit var shapeDrawProgram: DefaultShapeDrawProgram

    private lateinit var stageShape: GlLayerUtils
    private lateinit var imageShape: GlCanvas

    // Buffers for reuse
    private val touchBuffer = FloatArray(2)
    /**
     * A one-element array so drawChunk can hand the leftover point budget back; renderContent
     * resets it to maxPointCount on each pass.
     */
    private val remainingPoints = intArrayOf(maxPointCount)

    private var lastChunkIndex: Int = 0

    /**
     * -1 marks that no buffer has been sized yet, so the first updateBuffers call always
     * allocates.
     */
    private var lastWidth: Int = -1
    private var lastHeight: Int = -1

    private var initialized = false
    /**
     * Starts true so the first render clears the frame buffer and replays chunks from index 0.
     */
    private var doFullRedrawOnUpdate = true

    private var toastShown = false
    private var drawing = false
    private var alignPadding = 0

    private var paintedCount = 0

    init {
        // The chunk list is locked while its size is read, the same way the render and listener
        // code read it.
        getPainting().paintChunks.lock()
        lastChunkIndex = getPainting().paintChunks.size - 1
        getPainting().paintChunks.unlock()
    }

    private val bounds: Rect = RectRecycler.obtainBounds(0, 0, 0, 0)

    /**
     * Index of the next chunk to draw; chunks below it are already merged into frameBufferTexture.
     */
    private var chunkIndex = 0
    /**
     * Progress within the current chunk as returned by drawChunk; 0 means the chunk has not been
     * started.
     */
    private var drawProgress = 0f

    override fun isReady(): Boolean {
        return true
    }

    /**
     * Returns true only when the size changed. For example, with bounds of 6000x3000 and a maximum
     * texture size of 4096, the width becomes 4096 and the height 4096 / 2.0 = 2048.
     */
    private fun updateBuffers(): Boolean {
        if (lastWidth == bounds.width() && lastHeight == bounds.height()) {
            return false
        }

        lastWidth = bounds.width()
        lastHeight = bounds.height()

        val aspect = bounds.width().toFloat() / bounds.height().toFloat()
        val maxSize = GlTexture.maxTextureSize()

        // Keep the buffer within the maximum texture size (capped at 4096) and preserve the aspect ratio.
        var width = bounds.width()
        var height = bounds.height()
        if (width > maxSize) {
            width = maxSize.coerceAtMost(4096)
            height = (width / aspect).roundToInt()
        }
        if (height > maxSize) {
            height = maxSize.coerceAtMost(4096)
            width = (height * aspect).roundToInt()
        }

        // Scales the bounds by the buffer-to-bounds width ratio (4096 / 6000 in the example) and
        // rounds outward, so chunk coordinates land in buffer pixels.
        val brushSize = MultiRect.obtainFromRect(bounds)
        brushSize.scaleFromOrigin(width.toFloat() / bounds.width())
        val bufferRectOut = brushSize.toRoundOutRect()
        brushSize.recycle()
        relativeBufferContext = RelativeContext(bufferRectOut)

        // The first call creates both textures; later calls resize them, which is why a size
        // change also forces a full redraw.
        if (!this::frameBufferTexture.isInitialized) {
            frameBufferTexture = GlFrameBufferTexture(width, height).apply {
                setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
            }
            chunkBufferTexture = GlFrameBufferTexture(width, height).apply {
                setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
            }
        } else {
            frameBufferTexture.resize(width, height)
            chunkBufferTexture.resize(width, height)
        }
        return true
    }

    override fun renderContent(requested: OperationRequest) {
        // A resize makes the accumulated frame buffer unusable, so any size change forces a full
        // replay.
        doFullRedrawOnUpdate = doFullRedrawOnUpdate || updateBuffers()

        glDrawScissor.begin()

        var needsPaint = false

        // The chunk list stays locked for the whole draw and is released in the finally block,
        // even if drawing throws.
        val chunks = getPainting().paintChunks.lock()
        try {
            if (doFullRedrawOnUpdate) {
                drawProgress = 0f
                try {
                    frameBufferTexture.beginDraw(true, 0)
                    // Together with the loop and the lower clamp, this leaves chunkIndex at 0 for
                    // any list size; an empty list gives -1, which is raised back to 0.
                    chunkIndex = chunkIndex.coerceAtMost(chunks.size - 1)
                    while (chunkIndex > 0) {
                        chunkIndex--
                    }
                    chunkIndex = chunkIndex.coerceAtLeast(0)

                    // The flag is cleared only if clearing the frame buffer did not throw; an
                    // exception leaves it set so the next render retries.
                    doFullRedrawOnUpdate = false
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    frameBufferTexture.endDraw()
                }
            }

            // feed the paintDrawer with unprocessed chunks
            remainingPoints[0] = maxPointCount
            while (chunkIndex < chunks.size) {
                val chunk = chunks[chunkIndex]

                paintChunkDrawer.setChunk(chunk, relativeBufferContext)

                // True is passed only when drawProgress is 0, which is when a chunk starts fresh
                // rather than continuing from an earlier pass.
                chunkBufferTexture.beginDraw(drawProgress == 0f)

                drawProgress = paintChunkDrawer.drawChunk(permanentRects, drawProgress, remainingPoints)

                // A non-negative budget means the chunk was drawn completely within this pass's
                // point limit.
                val missingPoints = remainingPoints[0] >= 0
                val isNotLastChunk = chunkIndex < chunks.size - 1

                // Only completed chunks that are not the last are merged; the last chunk may still
                // receive points, so it stays in the chunk buffer.
                if (missingPoints && isNotLastChunk) {
                    drawProgress = 0f
                    chunkIndex++
                    paintedCount += maxPointCount - remainingPoints[0]
                    chunkBufferTexture.endDraw()

                    try {
                        // Merge the finished chunk into the frame buffer
                        frameBufferTexture.beginDraw(false, 0)
                        // Draws the chunk buffer as a full-buffer quad onto the frame buffer,
                        // which was opened without clearing so earlier chunks stay.
                        stageShape.setDrawTarget(paintChunkDrawer.getDrawTarget(chunkBufferTexture))
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                        stageShape.release()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        frameBufferTexture.endDraw()
                    }

                    continue
                } else {
                    paintedCount += maxPointCount - remainingPoints[0]
                    chunkBufferTexture.endDraw()
                    // A negative budget means drawing stopped mid-chunk; the remainder is
                    // continued in a later pass.
                    needsPaint = remainingPoints[0] < 0
                    break
                }
            }

            val imageRect = MultiRect.obtainFromRect(bounds)
            // Widens the drawn rect by alignPadding, the padding computed in setup.
            imageRect.right += alignPadding
            imageShape.drawRect(imageRect, requested.matrix, requested.isFullscreen)
            imageRect.recycle()

            // Limits screen output to the transformed crop rect so paint outside the crop is not
            // shown.
            val cropDisplayRect = transformSettings.obtainTransformedCropRect(requested.matrix)
            glDisplayScissor.setScissor(cropDisplayRect, requested.isFullscreen)
            cropDisplayRect.recycle()

            glDisplayScissor.begin()

            GlHelper.flushErrors()

            imageShape.setDrawTarget(shapeDrawProgram)
            shapeDrawProgram.texture = frameBufferTexture
            imageShape.render()
            imageShape.release()

            // Draw the chunk that is still in progress on top
            if (drawProgress != 0f) {
                imageShape.setDrawTarget(paintChunkDrawer.getDrawTarget(chunkBufferTexture))
                imageShape.render()
                imageShape.release()
            }
            glDisplayScissor.end()
        } finally {
            chunks.unlock()
        }

        // The budget ran out, so another update is scheduled to carry on from chunkIndex and
        // drawProgress.
        if (needsPaint) {
            cancel()
            requestUpdate()
        }
        glDrawScissor.end()
    }

    override fun hasChanges(): Boolean {
        return false
    }

    override fun onBoundsChanged(rect: Rect) {
        relativeImageContext = RelativeContext(rect)

        bounds.set(rect)
        requestUpdate()
    }

    override fun onPaintingChanged(painting: Painting) {
        painting.paintChunks.lock()
        try {
            val drawSize = painting.paintChunks.size
            // A chunk count at or below chunkIndex means chunks the frame buffer already contains
            // are gone, so it must be rebuilt. For example, chunkIndex 5 with 3 chunks forces a
            // full redraw.
            if (drawSize <= chunkIndex) {
                doFullRedrawOnUpdate = true
            }
        } finally {
            painting.paintChunks.unlock()
        }
        requestUpdate()
    }

    override fun onChunkAdded(painting: Painting, newChunk: PaintChunk) {
        requestUpdate()
    }

    override fun onChunkRemoved(painting: Painting, removedChunk: PaintChunk) {
        // A removed chunk may already be merged into the frame buffer, so only a full replay can
        // drop it.
        doFullRedrawOnUpdate = true
        requestUpdate()
    }

    override fun onPaintingInvalidated(painting: Painting) {
        requestUpdate()
    }

    protected fun getPainting() = brushSettings.painting

    protected fun forceFullRedraw() {
        doFullRedrawOnUpdate = true
    }

    open fun resetPainting() {
        if (getPainting().reset()) {
            onPaintingChanged(getPainting())
        }
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        getPainting().addListener(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        getPainting().removeListener(this)
        super.onDetachedFromUI(stateHandler)
    }

    override fun setup(): Boolean {

        // Setup fails on empty bounds, which also avoids sizing buffers from a zero width or
        // height.
        if (bounds.isEmpty) {
            return false
        }
        doFullRedrawOnUpdate = true
        chunkIndex = 0

        glDrawScissor = GlClearScissor()
        glDisplayScissor = GlClearScissor()

        shapeDrawProgram = DefaultShapeDrawProgram()

        run {
            val offset = bounds.width() - bounds.width()
            alignPadding = offset + (8 - offset % 8) % 8
        }

        updateBuffers()
        // Texture width padded to a multiple of 8 pixels
        val width = bounds.width()
        // Pads the width to the next multiple of 8. For example, 1001 gives 1001 % 8 = 1, then (8
        // - 1) % 8 = 7, so n = 1008; 1000 stays 1000.
        val n = width + (8 - width % 8) % 8

        // For 1008 over 1001 this is about 1.007, so the quad's x extent reaches slightly past 1.
        val textureScaleW = n.toFloat() / bounds.width()

        val textCrop = floatArrayOf(
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
        )
        GlLayerUtils.applyTexCoordScale(textCrop, 1.0f, 1.0f)

        // permanentRects lives in the companion object, so setup on any instance overwrites the
        // quad that all instances use for drawing chunks.
        permanentRects.setPoints(
            floatArrayOf(
                0.0f, 0.0f,
                0.0f, 1.0f,
                textureScaleW, 0.0f,
                textureScaleW, 1.0f
            ),
            textCrop
        )
        // Chunk drawer

        paintChunkDrawer = PaintChunkDrawer()
        paintChunkDrawer.setup()

        imageShape = GlCanvas(false)
        stageShape = GlLayerUtils(true)

        initialized = true
        return true
    }

    open fun finishStroke() {
        requestUpdate()
    }

    /**
     * Any two layers of the same runtime class compare equal, whatever their state.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && this::class.java == other::class.java
    }

    override fun onScreenEvent(event: ScreenEvent) {
        // Touches are ignored unless these brush settings are the current ones.
        if (!brushSettings.isCurrent) {
            return
        }

        if (event.isDown) {
            if (!isReady()) {
                // The toast is shown once per run of refused touches; a later accepted down event
                // resets the flag.
                if (!toastShown) {
                    Toast.makeText(
                        ImgLySdk.getContext(),
                        Strings.paintingNotReady,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    toastShown = true
                }
                return
            }
            toastShown = false

            // Each down event resets the painting and gives it a fresh brush from the current
            // settings before the new stroke collects points.
            getPainting().reset()
            getPainting().brush = brushSettings.createBrush()
            drawing = true
        }

        if (!toastShown && drawing) {
            val points = event.mapPoints(touchBuffer)
            // Touch points are stored in coordinates relative to the image bounds, so they can
            // later be mapped onto buffers of any size.
            val relativePoints = relativeImageContext.mapToRelative(points)

            getPainting().addPoints(relativePoints)

            if (event.action == MotionEvent.ACTION_UP) {
                // The stroke is finished only when the painting reports it should be; drawing
                // stops on every up event either way.
                if (getPainting().shouldFinish()) {
                    finishStroke()
                }
                drawing = false
            }

            requestUpdate()
        }
    }

    override fun updateFromShowState(showState: EditorShowState) {
        super.updateFromShowState(showState)
    }

    companion object {

        /**
         * The per-render point budget, shared by all instances and read into remainingPoints each
         * pass.
         */
        private var maxPointCount = 5000
        private val permanentRects: TexturedQuad = TexturedQuad.permanent()
    }
}
