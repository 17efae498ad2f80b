// Stand-in for the shape base of the IMG.LY SDK's GL canvas classes (ly.img.android.opengl.canvas), which is not
// served: a quad (vertex and texture coordinates) that a program draws. It keeps the coordinates, the attached program
// and the draw count; it draws nothing.
package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF

abstract class GlShape @JvmOverloads constructor(
    vertices: FloatArray = GlShapes.imageVertices,
    textureCoordinates: FloatArray = GlShapes.textureCoordinates,
    /** The coordinates are set once (true) or often (false). */
    val isStatic: Boolean = false
) : GlObject() {
    val vertices: FloatArray = vertices.copyOf()
    val textureCoordinates: FloatArray = textureCoordinates.copyOf()
    var program: Any? = null
        private set
    var drawCount = 0
        private set

    /** Sets the quad to [rect] placed by [matrix] in [region] (clip coordinates -1..1). */
    fun setShape(rect: RectF, matrix: Matrix?, region: RectF?) {
        val points = floatArrayOf(rect.left, rect.top, rect.left, rect.bottom, rect.right, rect.top, rect.right, rect.bottom)
        matrix?.mapPoints(points)
        val area = region ?: RectF(0f, 0f, 1f, 1f)
        for (i in 0 until 4) {
            vertices[i * 2] = (points[i * 2] - area.left) / area.width().coerceAtLeast(Float.MIN_VALUE) * 2f - 1f
            vertices[i * 2 + 1] = 1f - (points[i * 2 + 1] - area.top) / area.height().coerceAtLeast(Float.MIN_VALUE) * 2f
        }
    }

    fun setVertices(points: FloatArray) = points.copyInto(vertices, endIndex = minOf(points.size, vertices.size))

    fun setTextureCoordinates(points: FloatArray) =
        points.copyInto(textureCoordinates, endIndex = minOf(points.size, textureCoordinates.size))

    /** Binds the quad to the program's attributes and uses the program. */
    fun enable(program: Any) {
        this.program = program
        (program as? GlProgram)?.x()
    }

    fun attachProgram(program: Any) = enable(program)

    fun setDrawTarget(program: Any) = enable(program)

    /** Draws the quad with the enabled program (counted only). */
    fun draw() {
        drawCount++
    }

    fun render() = draw()

    fun execute() = draw()

    fun disable() {
        program = null
    }

    fun release() = disable()
}
