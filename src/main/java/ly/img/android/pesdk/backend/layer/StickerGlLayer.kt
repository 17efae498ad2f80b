/*
 * Draws one image sticker as a textured quad in the GL render pipeline and lets the user move,
 * rotate, scale, flip and retap it on screen. A named loader thread draws the sticker bitmap into
 * a canvas-backed texture. The target pixel count comes from the sticker's current on-screen area,
 * clamped between pixelSizeUnit and the source's own pixel count. loadBitmapCache decides whether
 * a new load is worth starting, and reloadBitmapCache defers through pendingReload while a load is
 * still running. Touch gestures pass through TransformedVector objects and SnapGuides before
 * placeSticker writes them into the settings, and settings events trigger redraws or fresh loads.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.opengl.GLES20
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.opengl.textures.GlDynamicTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport
import ly.img.android.pesdk.backend.bgremoval.StickerSegmentationHelper
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateCallback
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.ui.layer.CornerBorderLayer
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.BitmapUtils
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ScreenEvent
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedVector
import shader.GlStickerProgram
import snap.SnapGuides

/**
 * The layer adds itself as a StateCallback on its settings in onAttachedToUI and removes itself in
 * onDetachedFromUI, so onStateChanged only fires in between.
 */
open class StickerGlLayer(stateHandler: StateHandler, settings: ImageStickerLayerSettings)
    : AbstractSpriteLayer(stateHandler, settings), StateCallback {

    /**
     * setup creates this as a 1x1 GlCanvasTexture. generateTexture writes only into a
     * GlCanvasTexture, and renderContent cancels while a GlDynamicTexture is not ready.
     */
    protected open lateinit var glTexture: GlTexture
    protected lateinit var glLayerRect: GlLayerRect
    protected lateinit var glStickerProgram: GlStickerProgram

    /**
     * Source size in pixels, set by updateSourceSize during each load. Until then it is 0, which
     * obtainSpriteRect raises to 1.
     */
    protected open var spriteWidth: Int = 0
    protected open var spriteHeight: Int = 0

    companion object {
        /**
         * Opaque RGB of 24/255 per channel, handed to the shader as its background color.
         */
        private val BACKGROUND_COLOR = floatArrayOf(24f / 255, 24f / 255, 24f / 255, 1f)
        /**
         * computeScale divides the source's shorter side by this value to size the segmentation
         * bitmap.
         */
        val CACHE_TEXTURE_SIZE = 256
        @JvmField
        var pixelSizeUnit = 512L * 32
        @JvmField
        var snapRange = 10f
        var snapPadding = 0.05f
        var snapDensity = 0.05f
        var snapPaddingLimit = 0.05f
        var snapPaddingOffset = 0.05f
        var snapToVerticalCenter = true
        var snapToHorizontalCenter = true
        @JvmField
        var coarseRotationPoints = floatArrayOf(0f, 90f, 180f, 270f, 360f)
        @JvmField
        var fineRotationPoints = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
        @JvmField
        var rotationSnapPoints = fineRotationPoints
    }

    /**
     * identityHashCode gives each layer instance its own name for its loader thread.
     */
    protected open val rendererName = "StickerRenderer${System.identityHashCode(this)}"

    /**
     * eventVector holds the placement at gesture start. transformVector is rebuilt from it on
     * every move event.
     */
    protected var eventVector = TransformedVector()
        private set
    protected var transformVector = TransformedVector()
        private set


    /**
     * Pixel size of the last started load. A value of -1 forces the next loadBitmapCache call to
     * load regardless of the size difference.
     */
    private var lastPixelSize: Long = -1
    /**
     * The budget that generateTexture reads. It is written just before the cache task runs.
     */
    protected var cachedPixelSize: Long = -1
    /**
     * The upper clamp for load sizes. It is the source pixel count for raster images and unlimited
     * for vector sources.
     */
    protected var maxPixelSize = Long.MAX_VALUE
    /**
     * Copied in onBoundsChanged. While its width or height is 0, estimatePixelSize returns 0 (no
     * load) and applyTransform does nothing.
     */
    protected val bounds = Rect()

    // Created after rendererName, which names the loader thread.
    protected open val cacheTask: ThreadUtils.NamedThread = LoadPictureCacheTask()

    protected open val snapGuides: SnapGuides
    /**
     * Set at touch start when the first pointer hits an EdgeUIElement of the corner border. The
     * gesture's center is then fixed at the sticker center, so a one-finger drag on an edge scales
     * and rotates around it.
     */
    protected var edgeTouched = false
    protected var touchStartX = 0f
    protected var touchStartY = 0f

    /**
     * Starts as a placeholder bitmap in setup and receives the segmentation result when it
     * succeeds.
     */
    private lateinit var maskTexture: GlImageTexture
    /**
     * True from the moment loadBitmapCache starts a load until finishLoad. While it is set, async
     * requests are ignored and reloadBitmapCache only sets pendingReload.
     */
    protected var cacheLoading = false
    /**
     * Set only by generateTexture, to whether drawing into the texture succeeded. It gates
     * rendering and applyTransform.
     */
    protected var textureReady = false
    /**
     * Mirrors the asset's isTemporary flag. generateTexture clears it once it has a mask bitmap to
     * segment.
     */
    private var temporary = false
    @Volatile
    protected var pendingReload = false

    /**
     * On success, the mask bitmap is uploaded and removal support is marked YES. Otherwise support
     * becomes NO. Either way, the listener's release() is called afterwards.
     */
    private val segmentationHelper = StickerSegmentationHelper().apply {
        setResultListener { result, success ->
            stickerSettings.bgRemovalSupport =
                    when {
                        success -> {
                            maskTexture.updateBitmap(result)
                            StickerBackgroundRemovalSupport.YES
                        }
                        else -> StickerBackgroundRemovalSupport.NO
                    }
            release()
        }
    }


    protected val stickerSettings = settings

    init {
        snapGuides = SnapGuides(
                snapRange,
                snapDensity,
                snapPadding,
                snapPaddingLimit,
                snapPaddingOffset,
                snapToHorizontalCenter,
                snapToVerticalCenter,
                rotationSnapPoints,
                stateHandler
        )
    }

    /**
     * Area of the sprite rect under the current chunk transformation, rounded to whole pixels. For
     * example, a 300x200 rect gives 60000.
     */
    private fun estimatePixelSize(): Long {
        return if (bounds.width() > 0 && bounds.height() > 0) {
            val spriteRect = obtainSpriteRect(chunk)
            val pixelSize = (spriteRect.width() * spriteRect.height()).roundToLong()
            spriteRect.recycle()
            pixelSize
        } else {
            0L
        }
    }

    /**
     * Posted to the main thread by finishLoad after every load. It places an unpositioned sticker,
     * then starts any reload that was requested while the load ran.
     */
    protected val updateTask = object : ThreadUtils.MainThreadTask() {
        override fun run() {
            applyTransform()
            if (pendingReload) {
                pendingReload = false
                reloadBitmapCache()
            }
        }
    }

    /**
     * Tries an async load sized to the current screen area. Until the texture is ready, it
     * re-posts itself and requests another render, so it keeps polling. loadBitmapCache ignores
     * these calls while a load is running, so no parallel loads start.
     */
    private val loadTask = object : ThreadUtils.MainThreadTask() {
        override fun run() {
            loadBitmapCacheAsync()
            if (!textureReady) {
                ThreadUtils.runOnMainThread(this)
                this@StickerGlLayer.requestUpdate()
            }
        }
    }

    /**
     * Edit frame with corner and edge handles. updateLayerVectors syncs it before it is drawn or
     * hit-tested.
     */
    protected val cornerBorderLayer = CornerBorderLayer()

    init {
        setWillDrawUi(true)
    }

    private var layerPaint = Paint().apply {
        alpha = 255
        isFilterBitmap = true
        isAntiAlias = true
    }

    init {
        // Posted rather than called directly, so applyTransform runs on the main thread after
        // construction has finished.
        object : ThreadUtils.MainThreadTask() {
            override fun run() {
                applyTransform()
            }
        }.post()
        settings.getCurrentAsset().stickerSource.invalidate()
        requestUpdate()
    }

    /**
     * Draws the sticker quad for one render request. Without a ready texture, it cancels the
     * request, and in preview it schedules loadTask.
     */
    override fun renderContent(requested: OperationRequest) {
        if (textureReady.not()) {
            if (requested.isPreviewMode) {
                loadTask.post()
            }
            cancel()
            return
        }

        val inputTransform = requested.transformation
        val screenBounds = requested.region
        val spriteTransform = obtainSpriteTransform()

        // The sticker's own placement is applied first, then the request's transformation.
        spriteTransform.postConcat(inputTransform)

        val spriteRect = obtainSpriteRect(inputTransform)
        glLayerRect.setShape(spriteRect, spriteTransform, screenBounds)
        val renderEdge = showState.getVisibleStageRect(requested.transformation, MultiRect.obtain())
        glLayerRect.setTextureShape(spriteRect, spriteTransform, renderEdge)


        spriteTransform.recycle()
        // These are the visible stage's center and size relative to the request region. For a
        // 1000x800 region with a centered 800x600 stage: posX 0.5, posY 0.5, width 0.8, height
        // 0.75.
        val posX = renderEdge.centerX() / screenBounds.width()
        val posY = renderEdge.centerY() / screenBounds.height()
        val width = renderEdge.width() / screenBounds.width()
        val height = renderEdge.height() / screenBounds.height()
        val colorRel = screenBounds.aspectRatio.toFloat()
        spriteRect.recycle()
        renderEdge.recycle()

        // Outside preview (export), the texture is loaded synchronously at the size the sticker
        // covers in this output, capped by maxPixelSize.
        if (requested.isPreviewMode.not()) {
            val pixelRect = obtainSpriteRect(inputTransform)
            loadBitmapCacheSync((pixelRect.width() * pixelRect.height()).roundToLong())
            pixelRect.recycle()
        }

        when {
            // Resetting textureReady here makes the next preview pass schedule a load again.
            glTexture is GlDynamicTexture && (glTexture as GlDynamicTexture).isReady.not() -> {
                cancel()
                textureReady = false
            }
            else -> {
                glStickerProgram.setUseExternalTexture(glTexture.isExternalTexture)
                glLayerRect.run {
                    enable(glStickerProgram)
                    glStickerProgram.run {
                        setUniformMask(maskTexture)
                        // The mask is used only when all three hold: the mask texture size is
                        // above 1, background removal is switched on, and support is YES.
                        setUseMask(
                                if (maskTexture.textureSize > 1
                                        && stickerSettings.removeBackground
                                        && stickerSettings.bgRemovalSupport == StickerBackgroundRemovalSupport.YES
                                ) 1 else 0
                        )
                        setUniformImage(glTexture)
                        setColorFilter(stickerSettings.colorFilter)
                        setBackgroundColor(BACKGROUND_COLOR)
                        setAspectRatio(colorRel)
                        setPosition(posX, posY, width, height)
                    }
                    draw()
                    disable()
                }
            }
        }

        // Re-posting after each preview draw lets zooming change the texture resolution.
        // loadBitmapCache ignores changes smaller than its threshold.
        if (requested.isPreviewMode) {
            loadTask.post()
        }
    }

    /**
     * Returns a rect with the sprite's aspect, fitted using sourceRadius in both directions under
     * the given transformation. The caller must recycle it.
     */
    protected fun obtainSpriteRect(transformation: TransformMatrix): MultiRect {
        val spriteVector = obtainSpriteVector(transformation)
        val spriteRect = MultiRect.createFitted(
                spriteWidth.toDouble().coerceAtLeast(1.0),
                spriteHeight.toDouble().coerceAtLeast(1.0),
                spriteVector.sourceRadius.toDouble(),
                spriteVector.sourceRadius.toDouble())
        // The rect is centered on the origin because obtainSpriteTransform translates, mirrors and
        // rotates around the sprite center.
        spriteRect.offset(-spriteRect.centerX(), -spriteRect.centerY())

        spriteVector.recycle()
        return spriteRect
    }

    /**
     * Clears the load state, including lastPixelSize -1, so the next render or loadTask starts a
     * fresh load into the newly bound context.
     */
    override fun onGlBound() {
        super.onGlBound()
        textureReady = false
        cacheLoading = false
        lastPixelSize = -1
        requestUpdate()
    }

    /**
     * Builds the sticker's placement in untransformed source coordinates. The mirror is applied
     * before the rotation, both around the sprite center, so the rotation angle itself is not
     * mirrored.
     */
    protected fun obtainSpriteTransform(): TransformMatrix {
        val spriteVector = obtainSpriteVector(null)
        val spriteTransform = TransformMatrix.obtain()
        spriteTransform.postTranslate(spriteVector.sourceX, spriteVector.sourceY)
        if (stickerSettings.isHorizontalFlipped) {
            spriteTransform.postScale(-1f, 1f, spriteVector.sourceX, spriteVector.sourceY)
        }
        spriteTransform.postRotate(spriteVector.getSourceRotation(),
                spriteVector.sourceX,
                spriteVector.sourceY)
        spriteVector.recycle()
        return spriteTransform
    }

    /**
     * The same placement in screen coordinates under chunk. Passing false leaves out the rotation,
     * giving the unrotated frame that onDraw hands to the snap guides.
     */
    protected fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        val spriteVector = obtainSpriteVector(chunk)
        val screenBounds = MultiRect.createFitted(
                spriteWidth.toDouble(), spriteHeight.toDouble(),
                spriteVector.destinationRadius.toDouble(),
                spriteVector.destinationRadius.toDouble()
        )
        screenBounds.offset(-screenBounds.centerX(), -screenBounds.centerY())
        val screenTransformation = TransformMatrix.obtain()
        screenTransformation.postTranslate(
                spriteVector.destinationX,
                spriteVector.destinationY
        )
        if (stickerSettings.isHorizontalFlipped) {
            screenTransformation.postScale(
                    -1f, 1f,
                    spriteVector.destinationX,
                    spriteVector.destinationY
            )
        }
        if (withRotation) {
            screenTransformation.postRotate(
                    spriteVector.getDestinationRotation(),
                    spriteVector.destinationX,
                    spriteVector.destinationY
            )
        }
        screenTransformation.mapRect(screenBounds)
        screenTransformation.recycle()
        spriteVector.recycle()
        return screenBounds
    }

    /**
     * Loads the sticker's relative position, clamped size and rotation as source values against
     * the given transformation (or null) and the layer bounds. The caller recycles the returned
     * vector.
     */
    protected fun obtainSpriteVector(transformation: TransformMatrix?): TransformedVector {
        val spriteVector = TransformedVector.obtain()
        spriteVector.updateTransformation(
                transformation, bounds.width(), bounds.height()
        )
        spriteVector.setRelativeSource(
                stickerSettings.relativeX,
                stickerSettings.relativeY,
                stickerSettings.getClampedStickerSize(),
                stickerSettings.rotation
        )
        return spriteVector
    }

    override fun hasChanges(): Boolean {
        return false
    }

    /**
     * Needs laid-out bounds and a loaded texture, because the sprite size only exists after a
     * load.
     */
    protected fun applyTransform() {
        if (bounds.width() != 0 && textureReady) {
            // A sticker without a position yet is centered on the visible stage.
            if (!stickerSettings.isPositioned) {
                val spriteVector = obtainSpriteVector(chunk)
                val renderEdge = showState.getVisibleStageRect(chunk, MultiRect.obtain())

                // The sticker is centered on the stage, and its radius is 0.75 of the stage's
                // shorter side. For example, a 1200x800 stage gives a radius of 600.
                spriteVector.setDestination(
                        renderEdge.centerX(),
                        renderEdge.centerY(),
                        min(renderEdge.width(), renderEdge.height()) * 0.75f,
                        0f
                )

                renderEdge.recycle()

                stickerSettings.placeSticker(
                        spriteVector.relativeSourceX,
                        spriteVector.relativeSourceY,
                        spriteVector.getSourceRotation(),
                        spriteVector.relativeSourceRadius
                )
                spriteVector.recycle()

                // If the image transform is flipped horizontally, the newly placed sticker is
                // flipped as well.
                if (stateHandler.getStateModel(TransformSettings::class.java).horizontalFlip) {
                    stickerSettings.flipHorizontal()
                }
            }
            requestUpdate()
        }
    }

    /**
     * Called from the loader thread with the source size. Because the division is in Double, a
     * height of 0 yields Infinity, or NaN when both sides are 0, rather than throwing.
     */
    protected fun updateSourceSize(width: Int, height: Int) {
        spriteWidth = width
        spriteHeight = height
        stickerSettings.serializeAspect = width / height.toDouble()
        requestUpdate()
    }

    protected inner class LoadPictureCacheTask : ThreadUtils.NamedThread(rendererName) {

        private val paint = Paint().apply {
            isAntiAlias = false
            isFilterBitmap = true
        }

        private val lock = ReentrantLock()
        private var asset: ImageStickerAsset? = null

        @Synchronized
        override fun run() {
            lock.withLock {
                asset = stickerSettings.getCurrentAsset()
                generateTexture()
                finishLoad()
            }
        }

        /**
         * Divides by the shorter side over 256, never below 1. For 1024x768 the scale is 3, giving
         * a 341x256 mask. For 200x100 the scale stays 1.
         */
        private fun computeScale(inputWidth: Float, inputHeight: Float) =
                (if (inputWidth / inputHeight < 1)
                    inputWidth / CACHE_TEXTURE_SIZE
                else
                    inputHeight / CACHE_TEXTURE_SIZE).coerceAtLeast(1f)

        /**
         * Returns at once when the texture is not a GlCanvasTexture. A missing asset, a null
         * bitmap or a failed canvas lock cancels the current render.
         */
        @Synchronized
        fun generateTexture() {
            val finalGlTexture = glTexture as? GlCanvasTexture ?: return
            val finishSize = cachedPixelSize.coerceAtLeast(pixelSizeUnit)
            val sourceAsset = asset

            if (sourceAsset == null) {
                this@StickerGlLayer.cancel()
                return
            }

            val imageSource = sourceAsset.stickerSource
            imageSource.setContext(stateHandler.context)

            val sourceSize = imageSource.size

            updateSourceSize(sourceSize.width, sourceSize.height)

            val isVector = imageSource.isVector()
            // Capping raster loads at the source pixel count keeps later loads from upscaling past
            // the original.
            maxPixelSize = if (isVector) Long.MAX_VALUE else ceil(
                    (sourceSize.width * sourceSize.height).toDouble()
            ).toLong()

            // Fit the pixel budget to the source aspect, each side at most 2048.
            val aspect = sourceSize.width.toDouble() / sourceSize.height
            // For a budget of 90000 pixels and a 4:3 source, this gives sqrt(120000) = 346 by
            // sqrt(67500) = 259, about 89600 pixels.
            val targetWidth = sqrt(finishSize * aspect).toInt().coerceAtMost(2048)
            val targetHeight = sqrt(finishSize / aspect).toInt().coerceAtMost(2048)

            val unsafeScaledBitmap = imageSource.getBitmap(
                targetWidth,
                targetHeight,
                true)

            if(unsafeScaledBitmap == null){
                this@StickerGlLayer.cancel()
                return
            }

            // temporary is cleared only once a mask bitmap is decoded, so a failed decode retries
            // segmentation on the next load.
            if (temporary) {
                val scale = computeScale(sourceSize.width.toFloat(), sourceSize.height.toFloat())
                val maskBitmap = imageSource.getBitmap(
                        (sourceSize.width / scale).toInt(),
                        (sourceSize.height / scale).toInt(),
                        true
                )
                if (maskBitmap != null) {
                    temporary = false
                    segmentationHelper.segment(
                            !isHeadless(),
                            {
                                maskBitmap
                            }
                    )
                }
            }

            var renderSuccess = false

            // The texture is resized to the target first, so the canvas covers exactly targetWidth
            // by targetHeight.
            finalGlTexture.setSize(targetWidth, targetHeight)

            finalGlTexture.lockCanvas()?.let { canvas ->
                try {
                    // Clearing with CLEAR keeps pixels from an earlier load from showing through
                    // the sticker's transparent areas.
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                    val rect = MultiRect.obtainFromInts(
                            0,
                            0,
                            targetWidth,
                            targetHeight
                    )
                    canvas.drawBitmap(
                            unsafeScaledBitmap,
                            null,
                            rect,
                            paint
                    )
                    rect.recycle()
                    unsafeScaledBitmap.recycle()
                    renderSuccess = true
                } finally {
                    // Unlocking in finally releases the canvas even if drawing throws.
                    finalGlTexture.unlockCanvasAndPost()
                }
            }

            if (!renderSuccess) {
                this@StickerGlLayer.cancel()
            }

            textureReady = renderSuccess
        }

        /**
         * cacheLoading is cleared before updateTask is posted. A reload started from updateTask
         * therefore begins a real load instead of setting pendingReload again.
         */
        fun finishLoad() {
            cacheLoading = false
            ThreadUtils.runOnMainThread(updateTask)
            requestUpdate()
        }
    }

    /**
     * Syncs the corner border with the sticker's current screen placement and size under chunk.
     */
    protected fun updateLayerVectors() {
        val layerVector = TransformedVector.obtain()
        layerVector.updateTransformation(chunk, bounds.width(), bounds.height())
        layerVector.setRelativeSource(
                stickerSettings.relativeX,
                stickerSettings.relativeY,
                stickerSettings.getClampedStickerSize(),
                stickerSettings.stickerRotation
        )
        cornerBorderLayer.setTransformation(chunk)
        cornerBorderLayer.setPosition(layerVector.sourceX, layerVector.sourceY)
        cornerBorderLayer.setRotation(layerVector.getSourceRotation())
        val spriteRect = obtainSpriteRect(chunk)
        cornerBorderLayer.setSize(spriteRect.width(), spriteRect.height())
        spriteRect.recycle()
        layerVector.recycle()
    }

    /**
     * Objects chained onto the RecyclerMark are all recycled together by mark.recycle(). That call
     * and requestUpdate run even when the layer is hidden.
     */
    override fun onScreenEvent(event: ScreenEvent) {
        val mark = RecyclerMark.obtain()
        if (isVisible()) {
            updateLayerVectors()
            eventVector.updateTransformation(chunk, bounds.width(), bounds.height())
            transformVector.updateTransformation(chunk, bounds.width(), bounds.height())

            val screenBounds = obtainSpriteScreenBounds()
            mark.getLast().setNext(screenBounds)
            mark.setLast(screenBounds)

            val renderEdge = showState.getVisibleStageRect(chunk, MultiRect.obtainFromMark(mark))

            // At touch start, the snap guides preview the position and rotation, and the result
            // becomes the start state in eventVector.
            if (event.isTouchStart) {
                eventVector.setRelativeSource(
                        stickerSettings.relativeX,
                        stickerSettings.relativeY,
                        stickerSettings.getClampedStickerSize(),
                        stickerSettings.stickerRotation
                )
                edgeTouched = cornerBorderLayer.findElementAt(event.screenEvent.getPosition(0)) is EdgeUIElement

                if (edgeTouched) {
                    touchStartX = eventVector.destinationX
                    touchStartY = eventVector.destinationY
                    event.screenEvent.setFixedCenterPoint(touchStartX, touchStartY)
                }

                val transform = event.screenEvent.obtainTransformDifference()
                mark.getLast().setNext(transform)
                mark.setLast(transform)

                val rotation = transform.angle

                val transX = snapGuides.previewHorizontal(eventVector.destinationX, renderEdge, screenBounds)
                val transY = snapGuides.previewVertical(eventVector.destinationY, renderEdge, screenBounds)
                val rotate = snapGuides.previewRotation(eventVector.getDestinationRotation(), rotation)

                eventVector.setDestination(transX, transY, rotation = rotate)

                snapGuides.reset()
            } else if (event.isTouchEnd) {
                snapGuides.reset()
            } else {
                if (edgeTouched) {
                    event.screenEvent.setFixedCenterPoint(touchStartX, touchStartY)
                }

                // Each move resets transformVector to the start state, then applies the gesture's
                // transform difference in translation, rotation and scale.
                transformVector.setDestination(
                        eventVector.destinationX,
                        eventVector.destinationY,
                        eventVector.destinationRadius,
                        eventVector.getDestinationRotation()
                )

                val transform = event.screenEvent.obtainTransformDifference()
                mark.getLast().setNext(transform)
                mark.setLast(transform)

                transformVector.translateDestination(transform.xDiff, transform.yDiff)
                transformVector.setDestinationRotation(
                        transformVector.getDestinationRotation() + transform.angleDiff)
                transformVector.setDestinationRadius(
                        transformVector.destinationRadius * transform.scaleDiff)

                // The last argument tells snapRotation whether the gesture is multi-touch or an
                // edge drag.
                transformVector.setDestinationRotation(
                        snapGuides.snapRotation(transformVector.getDestinationRotation(), transform.angle,
                                event.pointerCount > 1 || edgeTouched)
                )

                transformVector.setDestinationPosition(
                        snapGuides.snapHorizontal(transformVector.destinationX, renderEdge, screenBounds),
                        snapGuides.snapVertical(transformVector.destinationY, renderEdge, screenBounds)
                )

                // Keep the sticker center inside the visible stage.
                transformVector.setDestinationPosition(
                        MathUtils.clamp(
                                transformVector.destinationX,
                                renderEdge.getLeft(),
                                renderEdge.getRight()
                        ),
                        MathUtils.clamp(
                                transformVector.destinationY,
                                renderEdge.getTop(),
                                renderEdge.getBottom()
                        )
                )

                // The final screen placement is written back to the settings as relative source
                // values.
                stickerSettings.placeSticker(
                        transformVector.relativeSourceX,
                        transformVector.relativeSourceY,
                        transformVector.getSourceRotation(),
                        transformVector.relativeSourceRadius
                )
                // The snap offset is added to the start state, so later moves begin from the
                // snapped position.
                if (snapGuides.hasSnapOffset()) {
                    eventVector.translateDestination(snapGuides.snapOffsetX, snapGuides.snapOffsetY)
                }
            }
        }

        mark.recycle()

        requestUpdate()
    }

    /**
     * Copies the rect into the field's own Rect.
     */
    override fun onBoundsChanged(bounds: Rect) {
        this.bounds.set(bounds)
    }

    /**
     * A hit on the sticker is always consumed. If the sticker has several variants, it also
     * advances to the next one and reloads the texture.
     */
    override fun handleTouchEvent(event: ScreenEvent): Boolean {
        return if (isTouchingSticker(event)) {
            if (stickerSettings.hasMultipleVariants()) {
                stickerSettings.nextVariant()
                reloadBitmapCache()
            }
            true
        } else {
            false
        }
    }

    /**
     * In edit mode, draws the snap guides from the unrotated frame, the placement vector, the
     * rotated frame and the visible stage, then the corner border with refreshed vectors.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (stickerSettings.isInEditMode) {
            val mark = RecyclerMark.obtain()
            val activeGuides = snapGuides

            val inputFrame = obtainSpriteScreenBounds(false)
            mark.getLast().setNext(inputFrame)
            mark.setLast(inputFrame)

            val putVector = obtainSpriteVector(chunk)
            mark.getLast().setNext(putVector)
            mark.setLast(putVector)

            val outputFrame = obtainSpriteScreenBounds(true)
            mark.getLast().setNext(outputFrame)
            mark.setLast(outputFrame)

            val screenEdge = showState.getVisibleStageRect(chunk, MultiRect.obtainFromMark(mark))
            activeGuides.drawGuides(canvas, putVector, inputFrame, outputFrame, screenEdge)

            mark.recycle()

            updateLayerVectors()
            cornerBorderLayer.draw(canvas)
        }

    }

    /**
     * Placement, edit-mode, background-removal, position and color-filter events only redraw. A
     * revert reloads the texture, and a config change also resets the background-removal state for
     * the new asset.
     */
    override fun onStateChanged(eventType: String) {
        when (eventType) {
            "ImageStickerLayerSettings.SpriteLayer.PLACEMENT_INVALID",
            "ImageStickerLayerSettings.EDIT_MODE",
            "ImageStickerLayerSettings.REMOVE_BACKGROUND",
            "ImageStickerLayerSettings.SpriteLayer.POSITION" -> requestUpdate()

            "ImageStickerLayerSettings.SpriteLayer.COLOR_FILTER" -> requestUpdate()

            "ImageStickerLayerSettings.STATE_REVERTED" -> {
                reloadBitmapCache()
                requestUpdate()
            }

            "ImageStickerLayerSettings.CONFIG" -> {
                stickerSettings.getCurrentAsset().stickerSource.invalidate()
                temporary = stickerSettings.getCurrentAsset().isTemporary
                stickerSettings.bgRemovalSupport = StickerBackgroundRemovalSupport.UNKNOWN
                stickerSettings.removeBackground = false
                reloadBitmapCache()
            }
        }
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        stickerSettings.addCallback(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        stickerSettings.removeCallback(this)
    }

    /**
     * Creates the GL objects and starts the first load. Headless, it loads synchronously and
     * returns the result. Otherwise, it loads asynchronously and returns true at once.
     */
    override fun setup(): Boolean {
        textureReady = false
        cacheLoading = false
        lastPixelSize = -1

        glLayerRect = GlLayerRect()

        glTexture = GlCanvasTexture(1, 1)
        glTexture.setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)

        glStickerProgram = GlStickerProgram().apply {
            setBlending(true)
        }

        maskTexture = GlImageTexture.Factory.create().apply {
            setBitmap(BitmapUtils.legacyPlaceholder)
        }

        temporary = stickerSettings.getCurrentAsset().isTemporary

        return if (isHeadless()) {
            reloadSync()
        } else {
            reloadBitmapCache()
            true
        }
    }

    override fun updateFromShowState(showState: EditorShowState) {
        super.updateFromShowState(showState)
    }

    /**
     * Returns true only when a load was started; for sync loads, that load has then already run. A
     * size of 0, a texture not yet created by setup, or an async request during a running load
     * returns false.
     */
    protected open fun loadBitmapCache(pixelSize: Long, sync: Boolean): Boolean {
        if (pixelSize == 0L) {
            return false
        }

        if (!::glTexture.isInitialized) {
            return false
        }

        if (cacheLoading && sync.not()) {
            return false
        }

        val unitSize = pixelSizeUnit
        val newPixelSize = MathUtils.clamp(pixelSize, unitSize, maxPixelSize)

        // Reload only when the size differs by more than a one pixel border around the current texture.
        val limitPixelSize = (
                (glTexture.width + 2L) * (glTexture.height + 2L) - glTexture.width * glTexture
                        .height
                ).coerceAtLeast(unitSize)

        // A load starts when no texture is ready, when a reload was forced with -1, or when the
        // clamped size has moved by at least the threshold.
        if (!textureReady || lastPixelSize < 0 || abs(newPixelSize - lastPixelSize) >= limitPixelSize) {

            cacheLoading = true
            cachedPixelSize = newPixelSize
            lastPixelSize = newPixelSize

            if (sync) {
                cacheTask.run()
            } else {
                cacheTask.runAsync()
            }

            return true
        }

        return false
    }

    /**
     * The default size is estimated from the on-screen area at the moment of the call.
     */
    protected open fun loadBitmapCacheAsync(pixelSize: Long = estimatePixelSize()): Boolean {
        return loadBitmapCache(pixelSize, false)
    }


    protected open fun loadBitmapCacheSync(pixelSize: Long = estimatePixelSize()): Boolean {
        return loadBitmapCache(pixelSize, true)
    }

    /**
     * Forces a synchronous load even if an async one is marked as running.
     */
    protected open fun reloadSync(): Boolean {
        lastPixelSize = -1
        cacheLoading = false
        return loadBitmapCacheSync()
    }


    /**
     * During a running load, the reload is deferred to updateTask through pendingReload.
     * Otherwise, a forced async load starts now.
     */
    protected open fun reloadBitmapCache() {
        if (cacheLoading) {
            pendingReload = true
        } else {
            lastPixelSize = -1
            cacheLoading = false
            loadBitmapCacheAsync()
        }
    }

    /**
     * Maps the first pointer into sprite space with the inverted sprite transform, then hit-tests
     * the sprite rect grown by 10 times uiDensity on each side.
     */
    protected fun isTouchingSticker(event: ScreenEvent): Boolean {
        val spriteTransform = obtainSpriteTransform()
        val matrix = spriteTransform.obtainInverted()
        val touchPoints = event.getPosition(0)
        // mapPoints overwrites touchPoints in place with the mapped coordinates.
        matrix.mapPoints(touchPoints)
        matrix.recycle()
        spriteTransform.recycle()
        val spriteRect = obtainSpriteRect(chunk)
        spriteRect.inset(-uiDensity * 10, -uiDensity * 10)
        val contains = spriteRect.contains(touchPoints[0], touchPoints[1])
        spriteRect.recycle()
        return contains
    }

}
