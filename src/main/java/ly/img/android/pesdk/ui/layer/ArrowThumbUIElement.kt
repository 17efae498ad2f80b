/*
 * A touchable element that draws a bitmap decoded from a drawable resource and takes its starting
 * size from that bitmap. The alignment only picks the pivot: CENTER uses the middle and BOTTOM
 * uses the bottom middle. Touch distance is measured from the element's local origin, after the
 * touch point is mapped through its vector transformation.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import ly.img.android.AppContext
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.BitmapUtils
import ly.img.android.pesdk.utils.GeometryUtils
import ly.img.android.pesdk.utils.TransformedVector

class ArrowThumbUIElement(private val type: THUMB_ALIGNMENT,
                          paddingThumpRes: Int) : BaseUIElement() {

    /**
     * The resource is decoded in the constructor, so each instance decodes and holds its own
     * bitmap.
     */
    private val thumbBitmap: Bitmap = BitmapUtils.decodeBitmap(AppContext.getAppResource(), paddingThumpRes)


    init {
        when (type) {
            THUMB_ALIGNMENT.CENTER -> {
                pivot[0] = 0.5f
                pivot[1] = 0.5f
            }
            THUMB_ALIGNMENT.BOTTOM -> {
                pivot[0] = 0.5f
                pivot[1] = 1f
            }

        }
        // These start at the bitmap's pixel size. ArrowThumbLayer later overrides only width, so
        // height stays the bitmap height.
        width = thumbBitmap.width.toFloat()
        height = thumbBitmap.height.toFloat()

        setEnabled(true)

    }

    override fun draw(canvas: Canvas) {
        val src = MultiRect.obtainFromInts(0, 0, thumbBitmap.width, thumbBitmap.height)
        // A null source rect draws the whole bitmap into a destination of its own pixel size, so
        // no scaling happens here.
        canvas.drawBitmap(thumbBitmap, null, src, paint)
        src.recycle()
    }

    override fun distanceTo(vectorPos: TransformedVector): Float {
        // Maps the touch point's source coordinates into this element's space and measures its
        // distance to the local origin.
        val vec = TransformedVector.obtain()
        vec.updateTransformation(vectorTransformation)
        vec.setDestination(vectorPos.sourceX, vectorPos.sourceY)

        val distance = GeometryUtils.distance(0f, 0f,
                vec.sourceX, vec.sourceY)
        vec.recycle()

        return distance
    }

    /**
     * Returns the shared defaultColor, not the border color set through setBorderColor.
     */
    override fun getColor(): Int = defaultColor


    enum class THUMB_ALIGNMENT {
        CENTER,  BOTTOM

    }

    companion object {

        @JvmField
        var defaultColor = Color.WHITE
    }
}
