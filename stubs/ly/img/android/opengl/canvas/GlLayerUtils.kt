// Stand-in for GlLayerUtils (ly.img.android.opengl.canvas) of the IMG.LY SDK, which is not served: the full-frame quad
// of a layer, and helpers that turn points into clip coordinates; keeps the coordinates, draws nothing.
package ly.img.android.opengl.canvas

import android.graphics.RectF

open class GlLayerUtils @JvmOverloads constructor(
    vertices: FloatArray = DEFAULT_VERTICES,
    isStatic: Boolean = false
) : GlShape(vertices, GlShapes.textureCoordinates, isStatic) {

    constructor(isStatic: Boolean) : this(DEFAULT_VERTICES, isStatic)

    companion object {
        @JvmField
        val DEFAULT_VERTICES = GlShapes.imageVertices

        /** Shape type of a quad drawn as a triangle strip. */
        const val DEFAULT_SHAPE_TYPE = android.opengl.GLES20.GL_TRIANGLE_STRIP

        /** Scales texture coordinates (x, y pairs) by [scaleX], [scaleY]. */
        @JvmStatic
        fun applyTexCoordScale(coordinates: FloatArray, scaleX: Float, scaleY: Float) {
            for (i in coordinates.indices) coordinates[i] *= if (i % 2 == 0) scaleX else scaleY
        }

        /** Points (x, y pairs) inside [rect] to texture coordinates 0..1. */
        @JvmStatic
        fun computePoints(points: FloatArray, rect: RectF) {
            for (i in points.indices step 2) {
                points[i] = (points[i] - rect.left) / rect.width()
                points[i + 1] = (points[i + 1] - rect.top) / rect.height()
            }
        }

        /** Points (x, y pairs) inside [rect] to clip coordinates -1..1 (y up). */
        @JvmStatic
        fun adjustPoints(points: FloatArray, rect: RectF) {
            for (i in points.indices step 2) {
                points[i] = (points[i] - rect.left) / rect.width() * 2f - 1f
                points[i + 1] = 1f - (points[i + 1] - rect.top) / rect.height() * 2f
            }
        }
    }
}
