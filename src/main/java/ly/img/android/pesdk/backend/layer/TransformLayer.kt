/*
 * Renders a 512 × 512 blank texture into the transformed crop area of each render request, limited
 * by a scissor to the crop and output rectangles. setup must run before renderContent because it
 * creates the scissor, shape, texture and shader program held in the lateinit fields. It also
 * uploads the texture, which requires the texture to exist first. The layer starts hidden and
 * ignores touch input.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import ly.img.android.AppContext
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerUtils
import ly.img.android.opengl.canvas.LayerShape
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.layer.base.GlObjectLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.utils.ScreenEvent
import programs.DefaultShapeDrawProgram

class TransformLayer(stateHandler: StateHandler) : GlObjectLayer(stateHandler) {
    /**
     * Texture coordinates of the four quad corners in triangle-strip order.
     */
    private val unitQuadCoords = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    private lateinit var scissor: GlClearScissor
    private lateinit var layerShape: LayerShape
    private lateinit var texture: GlImageTexture
    private lateinit var programLayerDraw: DefaultShapeDrawProgram
    /**
     * Four x,y corner pairs; mappedPoints and transformedPoints are adjusted differently against
     * the output rect and passed to setVertices as separate inputs.
     */
    private val transformedPoints = FloatArray(8)
    private val mappedPoints = FloatArray(8)
    private val clipRect = Rect()
    private val clipRectF = RectF()

    private var transformSettings: TransformSettings =
        stateHandler.getStateModel(TransformSettings::class.java)

    init {
        setVisible(false)
    }

    /**
     * Builds a transparent 512 × 512 ARGB bitmap, fits it to a matching rect and uploads it; the
     * rect is recycled right after fitting.
     */
    private fun createEmptyTexture() {
        val dimension = 512
        val rect = MultiRect.obtainFromInts(0, 0, dimension, dimension)
        val unpackedBitmap = AppContext.fitBitmap(
            Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888), rect, 0f, 0f
        )
        rect.recycle()
        texture.uploadBitmap(unpackedBitmap)
    }

    /**
     * Sequence: enable the scissor, compute the quad corners, upload vertices, bind the program
     * and texture, and draw four strip vertices. The shape is released and the scissor disabled
     * afterwards, so later layers are not clipped.
     */
    override fun renderContent(requested: OperationRequest) {
        val cropRect = transformSettings.obtainTransformedCropRect(requested.transformMatrix)

        scissor.setRects(cropRect, requested.outputRect).enable()

        // The centred rect is only needed for its corners, so it and the crop rect are recycled
        // straight after being read.
        val fromFloats = createCenteredRect(cropRect)
        fromFloats.getPoints(mappedPoints)
        fromFloats.recycle()
        cropRect.recycle()
        TransformMatrix.obtain().apply {
            val nonScaledTransformMatrix = requested.transformMatrix
            mapPoints(mappedPoints)
            recycle()
        }
        System.arraycopy(mappedPoints, 0, transformedPoints, 0, 8)

        GlLayerUtils.computePoints(mappedPoints, requested.outputRect)
        GlLayerUtils.adjustPoints(transformedPoints, requested.outputRect)
        layerShape.setVertices(transformedPoints, unitQuadCoords, mappedPoints)
        layerShape.attachProgram(programLayerDraw)
        programLayerDraw.setTexture(texture)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        layerShape.release()

        scissor.disable()
    }

    /**
     * Fits the 512 × 512 texture size within the context rect's width and height, then centres the
     * result on the rect; the caller must recycle the returned MultiRect.
     */
    fun createCenteredRect(contextRect: RectF): MultiRect {
        val width = contextRect.width()
        val height = contextRect.height()
        val src = MultiRect.obtain()
        return MultiRect.fitInside(src, 512.0, 512.0, width.toDouble(), height.toDouble(), false)
            .setCenter(contextRect.centerX(), contextRect.centerY())
    }

    override fun onScreenEvent(event: ScreenEvent) {
    }

    override fun handleTouchEvent(event: ScreenEvent) = false

    override fun hasChanges(): Boolean = false

    /**
     * Keeps the layer bounds in both integer and float form.
     */
    override fun onBoundsChanged(bounds: Rect) {
        clipRect.set(bounds)
        clipRectF.set(bounds)
    }

    /**
     * Creates the GL objects with linear filtering and edge clamping; it must run on the GL thread
     * before any render.
     */
    override fun setup(): Boolean {
        scissor = GlClearScissor()
        layerShape = LayerShape(GlLayerUtils.DEFAULT_SHAPE_TYPE, false)
        texture = GlImageTexture().apply {
            setParameters(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }
        createEmptyTexture()
        programLayerDraw = DefaultShapeDrawProgram()
        return true
    }

    override fun requestUpdate() {
        super.requestUpdate()
    }
}
