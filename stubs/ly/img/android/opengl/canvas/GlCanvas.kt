// Stand-in for GlCanvas (ly.img.android.opengl.canvas) of the IMG.LY SDK, which is not served: a quad that draws a
// texture into a rectangle of the frame; keeps its shape, draws nothing.
package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF

open class GlCanvas @JvmOverloads constructor(isStatic: Boolean = false) : GlShape(isStatic = isStatic) {
    var shapeRotation = 0f
        private set

    /** The quad is [rect] of a [shapeWidth] x [shapeHeight] frame, turned by [shapeRotation] degrees. */
    @JvmOverloads
    fun setShape(rect: RectF, shapeWidth: Number = 1, shapeHeight: Number = 1, shapeRotation: Float = 0f) {
        this.shapeRotation = shapeRotation
        val matrix = Matrix().apply { setRotate(shapeRotation, shapeWidth.toFloat() / 2f, shapeHeight.toFloat() / 2f) }
        setShape(rect, matrix, RectF(0f, 0f, shapeWidth.toFloat(), shapeHeight.toFloat()))
    }

    /** Sets the quad to [rect] mapped by [matrix]; fullscreen rects are in the frame's own coordinates. */
    fun drawRect(rect: RectF, matrix: Matrix?, isFullscreen: Boolean) {
        setShape(rect, if (isFullscreen) null else matrix, null)
    }

    /** Same as [enable]. */
    fun f(program: Any) = enable(program)

    /** Same as [draw]. */
    fun j() = draw()

    /** Same as [disable]. */
    fun e() = disable()
}
