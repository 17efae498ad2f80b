package ly.img.android.pesdk.backend.operator.videocomposition

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.backend.operator.rox.models.Request

/**
 * Watermark step of the render chain. [RoxWatermarkCalls] flags which part of [WatermarkSettings] changed: the image
 * is read again, or its place (alignment, inset) or size is worked out again, before the next frame. The watermark is
 * drawn onto the image by the layer combiner's WatermarkGlLayer; this step keeps the watermark's bitmap and its rect in
 * the requested region's pixels ([watermarkRect]) and passes the source texture on.
 */
class RoxWatermarkOperation : RoxGlOperation() {
    override val estimatedMemoryConsumptionFactor: Float = 0f

    private val settings: WatermarkSettings by lazy { stateHandler.getStateModel(WatermarkSettings::class.java) }

    private var isImageDirty = true
    private var isPositionDirty = true
    private var isSizeDirty = true

    /** The watermark image, null when none is set. */
    var watermarkBitmap: Bitmap? = null
        private set

    /** Where the watermark sits in the last request's output pixels. */
    val watermarkRect: MultiRect = MultiRect.obtainPermanent()

    private var lastWidth = 0
    private var lastHeight = 0

    fun flagImageDirty() {
        isImageDirty = true
        flagAsDirty()
    }

    fun flagPositionDirty() {
        isPositionDirty = true
        flagAsDirty()
    }

    fun flagSizeDirty() {
        isSizeDirty = true
        flagAsDirty()
    }

    override fun doOperation(requested: OperationRequest): GlTexture? {
        val request = Request.obtain(requested)
        val source = requestSourceAsTexture(request)
        request.recycle()
        if (isImageDirty) {
            isImageDirty = false
            watermarkBitmap = settings.image?.getBitmap()
            isSizeDirty = true
        }
        if (lastWidth != requested.width || lastHeight != requested.height) {
            lastWidth = requested.width
            lastHeight = requested.height
            isSizeDirty = true
        }
        if (isSizeDirty || isPositionDirty) {
            isSizeDirty = false
            isPositionDirty = false
            placeWatermark(requested.width.toFloat(), requested.height.toFloat())
        }
        return source
    }

    /** Size is a share of the image's shorter side, inset a share of it from the aligned edges. */
    private fun placeWatermark(width: Float, height: Float) {
        val bitmap = watermarkBitmap
        if (bitmap == null || bitmap.width == 0 || bitmap.height == 0) {
            watermarkRect.setEmpty()
            return
        }
        val side = Math.min(width, height)
        val scale = side * settings.size / Math.max(bitmap.width, bitmap.height)
        val w = bitmap.width * scale
        val h = bitmap.height * scale
        val inset = side * settings.inset
        val left = when (settings.alignment) {
            WatermarkSettings.Alignment.TOP_LEFT, WatermarkSettings.Alignment.BOTTOM_LEFT -> inset
            WatermarkSettings.Alignment.TOP_RIGHT, WatermarkSettings.Alignment.BOTTOM_RIGHT -> width - inset - w
            WatermarkSettings.Alignment.CENTER -> (width - w) / 2
        }
        val top = when (settings.alignment) {
            WatermarkSettings.Alignment.TOP_LEFT, WatermarkSettings.Alignment.TOP_RIGHT -> inset
            WatermarkSettings.Alignment.BOTTOM_LEFT, WatermarkSettings.Alignment.BOTTOM_RIGHT -> height - inset - h
            WatermarkSettings.Alignment.CENTER -> (height - h) / 2
        }
        watermarkRect.set(left, top, left + w, top + h)
    }
}
