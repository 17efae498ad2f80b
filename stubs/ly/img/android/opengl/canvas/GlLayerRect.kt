// Stand-in for GlLayerRect (ly.img.android.opengl.canvas) of the IMG.LY SDK, which is not served: the quad of a layer
// (sticker, overlay) with its own texture coordinates; keeps them, draws nothing.
package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF

open class GlLayerRect : GlShape() {

    /** The texture coordinates: [rect] (by [matrix]) seen through [bounds]. */
    fun setTextureShape(rect: RectF, matrix: Matrix?, bounds: RectF) {
        val points = floatArrayOf(bounds.left, bounds.top, bounds.left, bounds.bottom, bounds.right, bounds.top, bounds.right, bounds.bottom)
        val inverse = Matrix()
        if (matrix != null && matrix.invert(inverse)) inverse.mapPoints(points)
        for (i in 0 until 4) {
            textureCoordinates[i * 2] = (points[i * 2] - rect.left) / rect.width().coerceAtLeast(Float.MIN_VALUE)
            textureCoordinates[i * 2 + 1] = (points[i * 2 + 1] - rect.top) / rect.height().coerceAtLeast(Float.MIN_VALUE)
        }
    }

    /** The layer's quad: [rect] inside [containerRect]. */
    fun updateLayer(rect: RectF, containerRect: RectF) = setShape(rect, null, containerRect)

    /** The texture part shown: [containerRect] seen from [rect]. */
    fun updateCrop(rect: RectF, containerRect: RectF) = setTextureShape(rect, null, containerRect)

    fun begin() = draw()

    fun end() = disable()
}
