// Stand-in for GlRect (ly.img.android.opengl.canvas) of the IMG.LY SDK, which is not served: a quad with its own vertex
// and texture coordinates; keeps them, draws nothing.
package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF

open class GlRect @JvmOverloads constructor(
    vertices: FloatArray = GlShapes.imageVertices,
    textureCoordinates: FloatArray = GlShapes.textureCoordinates,
    isStatic: Boolean = false
) : GlShape(vertices, textureCoordinates, isStatic) {

    constructor(vertices: FloatArray, isStatic: Boolean) : this(vertices, GlShapes.textureCoordinates, isStatic)

    /** Sets the quad to [rect] (by [matrix]) inside [region], and draws it. */
    fun draw(rect: RectF, matrix: Matrix?, region: RectF?) {
        setShape(rect, matrix, region)
        draw()
    }
}
