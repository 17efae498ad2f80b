// Stand-in for UIElementBase (ly.img.android.pesdk.ui.layer) of the IMG.LY SDK, which is not served: one UI element of
// a LayerBase (an edge, a line, a thumb), with its position, rotation and size in the layer's frame, in screen pixels.
package ly.img.android.pesdk.ui.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix

abstract class UIElementBase {
    var layer: LayerBase? = null
    val uiDensity: Float = Resources.getSystem().displayMetrics.density
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /** The point of the element, as fractions of its size, that sits at (x, y) and that it turns around. */
    val pivot = FloatArray(2)
    val anchor: FloatArray
        get() = pivot
    open var width = 0f
    open var height = 0f
    private var posX = 0f
    private var posY = 0f
    private var angle = 0f
    private var visible = true

    abstract fun draw(canvas: Canvas)

    fun setX(x: Float) {
        posX = x
    }

    fun getX(): Float = posX

    fun setY(y: Float) {
        posY = y
    }

    fun getY(): Float = posY

    fun setRotation(rotation: Float) {
        angle = rotation
    }

    open fun getRotation(): Float = angle

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    fun isVisible(): Boolean = visible

    open fun getColor(): Int = paint.color

    /** Matrix from the element's own coordinates to the screen. */
    val transformation: TransformMatrix
        get() {
            val matrix = layer?.obtainLayerMatrix() ?: TransformMatrix.obtain()
            matrix.preTranslate(posX, posY)
            matrix.preRotate(getRotation())
            matrix.preTranslate(-pivot[0] * width, -pivot[1] * height)
            return matrix
        }

    /** Matrix from the screen to the element's own coordinates. */
    val vectorTransformation: TransformMatrix
        get() = transformation.obtainInverted()

    /** The element's bounds in the layer's frame (a pooled rect: recycle it). */
    fun obtainBounds(): MultiRect {
        val matrix = TransformMatrix.obtain()
        matrix.setTranslate(posX, posY)
        matrix.preRotate(getRotation())
        matrix.preTranslate(-pivot[0] * width, -pivot[1] * height)
        val bounds = MultiRect.obtainFromFloats(0f, 0f, width, height)
        matrix.mapRect(bounds)
        return bounds
    }
}
