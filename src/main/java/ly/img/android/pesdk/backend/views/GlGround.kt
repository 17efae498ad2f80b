/*
 * An OpenGL editor surface that draws the layer composition through a RoxOperator, turns touches
 * into layer edits or pan and zoom, and can read rendered frames back into bitmaps. Touches enter
 * through onTouchEvent, which maps them with the inverted uiSafeTransformation into a ScreenEvent
 * for handleGesture. Zoom results are pushed to the show state with applyZoom, which later feeds
 * updateUiTransformation. On the GL side, onGlRender clears to backgroundColor and calls
 * renderFrame, which snapshots uiSafeTransformation into glSafeTransformation before rendering.
 * Every walk over the layer list holds the LayerListSettings read lock.
 */
package ly.img.android.pesdk.backend.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.opengl.GLES20
import android.util.AttributeSet
import android.view.MotionEvent
import ly.img.android.SdkContext
import ly.img.android.ViewIds
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.CanvasSettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.videocomposition.RoxOperation
import ly.img.android.pesdk.backend.operator.videocomposition.RoxOperator
import ly.img.android.pesdk.backend.views.abstracts.AbsGlView
import ly.img.android.pesdk.utils.ClassArrayUtils
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ScreenEvent

open class GlGround @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AbsGlView(context, attrs, defStyleAttr), RoxOperator.Callback {

    /**
     * Each state model is looked up through getStateHandler() on first access and then kept for
     * the life of the view.
     */
    private val editorSaveState by lazy { getStateHandler().getStateModel(EditorSaveState::class.java) }
    private val layerListSettings by lazy { getStateHandler().getStateModel(LayerListSettings::class.java) }
    private val transformSettings by lazy { getStateHandler().getStateModel(TransformSettings::class.java) }
    private val canvasSettings by lazy { getStateHandler().getStateModel(CanvasSettings::class.java) }

    /**
     * RGBA components in the 0..1 range, passed straight to the clear colour in onGlRender; the
     * default is opaque black.
     */
    private var backgroundColor = floatArrayOf(0f, 0f, 0f, 1f)
    /**
     * Float.MIN_VALUE marks "not yet set": onSizeChanged fixes it from the first size only, e.g.
     * 1080x1920 gives 0.5625, and later sizes leave it unchanged.
     */
    private var aspectRatio: Float = Float.MIN_VALUE

    /**
     * Pan offsets in viewport pixels. The start values and startScale are captured at gesture
     * start, so each move applies the whole gesture difference to them instead of adding up
     * per-event deltas.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    private var startOffsetX = 0f
    private var startOffsetY = 0f
    private var startScale = 0f
    /**
     * Zoom multiplier on top of the fit-to-viewport factor, kept between 1 and maxZoom by
     * handleGesture.
     */
    private var scale = 1f
    /**
     * Reused buffers for the applyZoom pivot and focus point, so a move event allocates nothing
     * for them.
     */
    private val pivot = FloatArray(2)
    private val focusOffset = FloatArray(2)

    /**
     * True only from enableBackgroundRender until the next renderFrame that finds no export
     * running.
     */
    override val allowBackgroundRender: Boolean
        get() = backgroundRenderAllowed

    /**
     * uiSafeTransformation follows the show state; renderFrame copies it into glSafeTransformation
     * so a frame and captureBitmap work from one fixed matrix.
     */
    protected var uiSafeTransformation: TransformMatrix = TransformMatrix.permanent()
    protected var glSafeTransformation: TransformMatrix = TransformMatrix.permanent()

    protected var stage: Rect = Rect()

    protected var roxOperator: RoxOperator? = null

    /**
     * Gesture mode flags. tempLayerActive records that a layer received events and still owes an
     * onTempLayerReleased call.
     */
    private var singleTouchActive: Boolean = false
    private var multiTouchActive: Boolean = false
    private var tempLayerActive: Boolean = false
    /**
     * Layer being dragged without selection while moveSpritesWithoutSelection is on; it is cleared
     * at gesture end.
     */
    var currentTempMovableLayer: AbsLayerSettings? = null

    private var backgroundRenderAllowed = false

    override fun invalidate() {
        super.invalidate()
    }

    protected fun onRenderSettingsChanged() {
        updateRenderSettings()
    }

    fun invalidateView() {
        invalidate()
    }

    protected fun onSurfaceReset() {
        resetSurface()
    }

    fun applyBackgroundColor(layerListState: LayerListSettings) {
        backgroundColor = layerListState.backgroundColor
        requestRenderUpdate()
    }

    fun applyVideoFrameRate(loadState: LoadState) {
        loadState.getVideoSource()?.fetchFormatInfo()?.let {
            setFrameRate(it.frameRate.toFloat())
        }
    }

    /**
     * Tries to create a [RoxOperator]
     *
     * @return true, if a RoxOperator was created
     */
    override fun attachRoxOperator(): Boolean {

        // Without a non-empty stage and an image rect wider than 1 px no operator is built, and
        // false tells the caller to try again later.
        if (stage.width() <= 0
            || stage.height() <= 0
            || getShowState().getImageRect().width() <= 1
        ) {
            return false
        }

        // The operator gets the show state's required operations, every RoxOperation class loaded
        // recursively from SdkContext.operationStack, and this view as callback, so
        // onRenderRequested leads to requestRenderUpdate.
        roxOperator = RoxOperator(stateHandler, false).apply {
            val forTypes = this@GlGround.getShowState().getRequiredOperations()
            addRequiredOperations(*forTypes)
            val roxOperation = ClassArrayUtils.recursiveClassArrayLoad(SdkContext.operationStack, RoxOperation::class)
            addAvailableOperations(*roxOperation)
            setCallback(this@GlGround)
        }
        return true
    }

    fun findLayerAtEvent(event: ScreenEvent): AbsLayerSettings? {
        layerListSettings.acquireReadLock()
        try {
            // The list is walked from its end, so the entry later in the list wins a hit test. The
            // first touchable layer whose handleTouchEvent accepts the event is returned, or null
            // if none does. The finally block drops the lock even on the early return.
            for (layerState in layerListSettings.layerSettingsList.asReversed()) {
                val layer = layerState.layer
                if (layer.isTouchable && layer.handleTouchEvent(event)) {
                    return layerState
                }
            }

            return null
        } finally {
            layerListSettings.releaseReadLock()
        }
    }

    /**
     * This method handles global touch events
     *
     * @param event
     * @return handled or not handled
     */
    open fun handleGesture(event: ScreenEvent): Boolean {
        // One-pointer panning is only possible while moveSpritesWithoutSelection is off.
        // Two-pointer zoom is blocked while a layer is being dragged without selection.
        val singleTouch =
            !canvasSettings.moveSpritesWithoutSelection && getShowState().isGestureEnabled(1) && event.getPointerCount() == 1
        val multiTouch =
            (currentTempMovableLayer == null) && getShowState().isGestureEnabled(2) && event.getPointerCount() == 2
        val selectLayerAction = (getShowState().isGestureEnabled(4) && event.isSingleTap())
        val resetGestureAction = (getShowState().isGestureEnabled(8) && event.isDoubleTap())

        // The event is handled here when no mode is active yet or it matches a mode. If a mode is
        // active but the pointer count no longer fits it, the event falls through to the
        // end-of-gesture cleanup below.
        if (!multiTouchActive && !singleTouchActive || multiTouch || singleTouch) {
            // Update current Action as mode
            singleTouchActive = singleTouch
            multiTouchActive = multiTouch

            // Reset gesture start helper
            if (resetGestureAction) {
                getShowState().resetGesture()
            } else if (selectLayerAction) {
                // Remove temp layer on new selection
                if (tempLayerActive) {
                    tempLayerActive = false
                    getShowState().onTempLayerReleased()
                }
                // Run thru layerList to search for next touchable layer
                val nextLayer = findLayerAtEvent(event)

                layerListSettings.selectLayer(nextLayer)
            } else if (!singleTouch && !multiTouch) {
                if (event.isGestureStart()) {
                    getShowState().onGestureStart()
                }
                val selectedLayer = layerListSettings.selectedLayer?.layer
                if (selectedLayer != null) {
                    tempLayerActive = true
                    selectedLayer.onScreenEvent(event)
                } else if (canvasSettings.moveSpritesWithoutSelection && (event.isGestureStart() || currentTempMovableLayer != null)) {
                    // Move the touched layer without selecting it
                    val tempLayer = currentTempMovableLayer ?: findLayerAtEvent(event)
                    if (tempLayer != null) {
                        currentTempMovableLayer = tempLayer
                        tempLayer.setInTemporaryMoveMode(true)
                        tempLayerActive = true
                        tempLayer.layer.onScreenEvent(event)
                        tempLayer.setInTemporaryMoveMode(false)
                    }
                }
                if (event.isGestureEnd()) {
                    // A history entry is saved only when a layer was moved without selection;
                    // selected-layer edits do not save one here.
                    if (currentTempMovableLayer != null) {
                        getStateHandler().getStateModel(HistoryState::class.java).saveState(0, LayerListSettings::class.java)
                    }
                    currentTempMovableLayer = null
                    getShowState().onGestureEnd()
                }
            } else {
                // Start gesture handling
                if (tempLayerActive) {
                    tempLayerActive = false
                    getShowState().onTempLayerReleased()
                }
                if (event.isGestureStart()) {
                    startOffsetX = offsetX
                    startOffsetY = offsetY
                    startScale = scale
                } else {
                    val gesture = event.obtainTransformDifference()
                    val normalizedGesture = event.screenEvent.obtainTransformDifference()

                    // Calculation of current dislocation
                    val showState = getShowState()
                    val viewPortRect = showState.getViewportRect(MultiRect.obtain())
                    val imageRect = transformSettings.obtainImageRect()

                    // The gesture scale multiplies the scale from gesture start, e.g. startScale 2
                    // with a pinch of 1.5 gives 3, clamped to 1..maxZoom.
                    val nextScale = MathUtils.clamp(startScale * normalizedGesture.scale, 1f, maxZoom)
                    val imageViewportHeight = viewPortRect.height()
                    val imageViewportWidth = viewPortRect.width()

                    // Fit factor: for a 1000x800 viewport and a 2000x1000 image, min(0.5, 0.8) =
                    // 0.5. The 0.001 floor keeps it positive.
                    val baseScaleFactor = Math.max(0.001f,
                        Math.min(
                            imageViewportWidth / imageRect.width(),
                            imageViewportHeight / imageRect.height()))

                    scale = nextScale
                    val currentScaleFactor = baseScaleFactor * scale

                    // Panning is limited to half the overflow. At scale 3 the factor is 1.5, the
                    // image is 3000 wide and (3000 - 1000) / 2 gives ±1000. An image narrower than
                    // the viewport gets 0, so it cannot be panned.
                    val deltaScaleWidth = (imageRect.width() * currentScaleFactor - imageViewportWidth) / 2f
                    val maxXDislocation = deltaScaleWidth.coerceAtLeast(0f)

                    val deltaScaleHeihgt = (imageRect.height() * currentScaleFactor - imageViewportHeight) / 2f
                    val maxYDisloaction = deltaScaleHeihgt.coerceAtLeast(0f)

                    // Subtracting the finger delta makes the focus point below move with the
                    // finger: a 100 px move right gives offsetX -100 and a focus 100 px right of
                    // centre.
                    offsetX = MathUtils.clamp(startOffsetX - normalizedGesture.xDiff, -maxXDislocation, maxXDislocation)
                    offsetY = MathUtils.clamp(startOffsetY - normalizedGesture.yDiff, -maxYDisloaction, maxYDisloaction)

                    // The image centre is placed at the viewport centre shifted by the pan offset.
                    pivot[0] = imageRect.centerX()
                    pivot[1] = imageRect.centerY()
                    focusOffset[0] = viewPortRect.centerX() - offsetX
                    focusOffset[1] = viewPortRect.centerY() - offsetY

                    showState.applyZoom(currentScaleFactor, pivot, focusOffset)

                    // Cleanup
                    gesture.recycle()
                    imageRect.recycle()
                    viewPortRect.recycle()
                }
            }

            // After a handled gesture end, no mode stays active for the next touch.
            if (event.isGestureEnd()) {
                tempLayerActive = false
                singleTouchActive = false
                multiTouchActive = false
            }
            return true
        }

        // Reset the running gesture when touch ends
        if (event.isGestureEnd()) {
            if (tempLayerActive) {
                tempLayerActive = false
                getShowState().onTempLayerReleased()
            }
            getShowState().onGestureEnd()
            singleTouchActive = false
            multiTouchActive = false
        }
        return true
    }

    open fun updateUiTransformation(showState: EditorShowState) {
        // The obtained matrix is pooled, so its values are copied before it is recycled.
        val transform = showState.obtainTransformation()

        uiSafeTransformation.set(transform)
        transform.recycle()

        requestRenderUpdate()
    }

    open fun onLayerListChanged() {
        requestRenderUpdate()
    }

    /**
     * One framebuffer texture, created on the first capture and reused for all later ones.
     */
    private val captureTexture by lazy { GlFrameBufferTexture() }

    /**
     * The whole composition is rendered into a texture sized like the view and read back either
     * cropped to the image area or in full. A render failure is only printed, and stopRecord still
     * runs so the texture is not left recording.
     */
    open fun captureBitmap(): Bitmap {

        val glTexture = captureTexture.apply {
            setFilter(GLES20.GL_LINEAR)
            changeSize(this@GlGround.width, this@GlGround.height)
        }

        try {
            glTexture.startRecord(true, 0)
            roxOperator?.render(true)
        } catch (exception: Exception) {
            exception.printStackTrace()
        } finally {
            glTexture.stopRecord()
        }

        val multiRect = MultiRect.obtain()
        // The image area under the frame's glSafeTransformation, rounded to whole pixels.
        val captureArea = RectRecycler.obtain().also { getShowState().getImageStage(glSafeTransformation, multiRect).round(it) }

        val left = captureArea.left
        // GL rows count from the bottom, so the crop's bottom edge is flipped: a stage 1920 high
        // and a capture bottom of 1500 give 420.
        val bottom = stage.height() - captureArea.bottom
        val captureWidth = captureArea.width()
        val captureHeight = captureArea.height()

        // The values are already copied into locals, so the pooled rects can be returned before
        // the readback.
        RectRecycler.recycleMultiRect(multiRect)
        RectRecycler.recycle(captureArea)

        return if (useCropReadback) {
            glTexture.readBitmapRegion(left, bottom, captureWidth, captureHeight)
        } else {
            glTexture.readBitmap()
        }
    }


    open fun enableBackgroundRender() {
        backgroundRenderAllowed = true
    }

    open fun renderFrame() {
        // The flag is switched off on the first frame with no export running. While an export runs
        // it stays on, and frames go through render(false) with no frame notification or capture.
        glSafeTransformation.set(uiSafeTransformation)

        if (backgroundRenderAllowed == true && editorSaveState.isExporting == false) {
            backgroundRenderAllowed = false
        }

        val renderOnlyFrontTextures = backgroundRenderAllowed

        if (renderOnlyFrontTextures) {
            roxOperator?.render(false)
        } else {
            roxOperator?.render(true)
            getShowState().notifyFrameRendered()

            if (captureOnRender) {
                lastCapturedBitmap = captureBitmap()
            }
        }
    }

    protected fun resetZoomIfNearOne() {
        // Zoom levels below 1.01 snap back to the reset zoom.
        if (getShowState().getZoomScale() < 1.01f) {
            getShowState().resetZoom(true)
        }
    }

    override fun onRenderRequested() {
        requestRenderUpdate()
    }

    /**
     * Equality goes by runtime class alone, so any two instances of the same class are equal;
     * hashCode matches that.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && javaClass == other.javaClass
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun postInvalidate() {
        super.postInvalidate()
    }

    /**
     * Only resizable layers get the stage size, and only while rendering is allowed; onSizeChanged
     * instead sizes every layer.
     */
    fun applyStageSizeToLayers() {
        if (isRenderAllowed()) {
            layerListSettings.acquireReadLock()
            try {
                for (layerState in layerListSettings.layerSettingsList) {
                    with(layerState.layer) {
                        if (isResizable) {
                            setViewSize(stage.width(), stage.height())
                        }
                    }
                }
            } finally {
                layerListSettings.releaseReadLock()
            }
        }
    }

    // #####################################################################################################
    // # View lifecycle methods
    // #####################################################################################################

    override fun onStateHandlerAttached(stateHandler: StateHandler) {
        super.onStateHandlerAttached(stateHandler)

        // Registers this view with the show state; onStateHandlerDetached sets it back to null.
        getShowState().setGlView(this)

        val transform = getShowState().obtainTransformation()
        uiSafeTransformation.set(transform)
        transform.recycle()

        backgroundColor = stateHandler.getSettingsModel(LayerListSettings::class.java).backgroundColor
        layerListSettings.acquireReadLock()
        try {
            for (layerState in layerListSettings.layerSettingsList) {
                layerState.layer.isResizable
            }
        } finally {
            layerListSettings.releaseReadLock()
        }

        applyStageSizeToLayers()

        requestRenderUpdate()
    }

    override fun onGlRender() {
        // Fixed GL state is set on every frame before the scissored clear and renderFrame.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_DITHER)
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_SAMPLE_COVERAGE)
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
        GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST)
        GlClearScissor.clearColor(
            backgroundColor[0],
            backgroundColor[1],
            backgroundColor[2],
            backgroundColor[3])

        renderFrame()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Until the preview is ready, the canvas is filled with the background colour. Visible
        // CanvasOverlay layers are then drawn over the GL content from each layer's cachedLayer.
        if (!getShowState().isPreviewReady()) {
            canvas.drawColor(getStateHandler().getSettingsModel(LayerListSettings::class.java).getBackgroundColorAsInt())
        }
        layerListSettings.acquireReadLock()
        try {
            for (layerState in layerListSettings.layerSettingsList) {
                with(layerState.cachedLayer) {
                    if (this is CanvasOverlay) {
                        if (isVisible()) {
                            onDraw(canvas)
                        }
                    }
                }
            }
        } finally {
            layerListSettings.releaseReadLock()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Every layer gets the new size here, whether or not it is resizable.
        aspectRatio = if (aspectRatio == Float.MIN_VALUE) w / h.toFloat() else aspectRatio
        stage.set(0, 0, w, h)

        layerListSettings.acquireReadLock()
        try {
            for (layerState in layerListSettings.layerSettingsList) {
                with(layerState.layer) {
                    setViewSize(stage.width(), stage.height())
                }
            }
        } finally {
            layerListSettings.releaseReadLock()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The inverted UI matrix is handed to ScreenEvent.obtain and then recycled; the pooled
        // event is returned in finally even if handling throws.
        val glm = uiSafeTransformation.obtainInverted()
        val screenEvent = ScreenEvent.obtain(event, glm)
        glm.recycle()

        try {
            return handleGesture(screenEvent)
        } finally {
            screenEvent.recycle()
        }
    }

    override fun requestRender(render: Boolean) {
        // Render needs to be allowed by stateHandler or we need to render for saving
        if (isRenderAllowed() || editorSaveState.isExporting) {
            super.requestRender(render)
        }
    }

    open fun requestRenderUpdate() {
        requestRender(false)
    }

    override fun onStateHandlerDetached(stateHandler: StateHandler) {
        super.onStateHandlerDetached(stateHandler)

        layerListSettings.acquireReadLock()
        try {
            for (layerState in layerListSettings.layerSettingsList) {
                layerState.layer.isEditable()
            }
        } finally {
            layerListSettings.releaseReadLock()
        }

        // The operator is released and cleared, so a later attach has to build a new one through
        // attachRoxOperator.
        roxOperator?.onRelease()
        roxOperator = null

        getShowState().setGlView(null)
    }

    /**
     * Shared by all instances. The volatile fields keep writes visible across threads. With
     * captureOnRender set, every full frame replaces lastCapturedBitmap. maxZoom caps the pinch
     * scale.
     */
    companion object {
        @Volatile
        private var captureOnRender = false
        @Volatile
        private var useCropReadback = false
        @Volatile
        private var lastCapturedBitmap: Bitmap? = null

        private var maxZoom = 30f
    }

    init {
        // Every instance gets the same view id.
        setId(ViewIds.glGroundView)
    }
}
