/*
 * Supplies a rectangle, optionally rotated, as four 2D positions for a mesh, and reports them as
 * one draw range.
 */
package app.media4

class BoundsRect @JvmOverloads constructor(
    private val x: Float,
    private val y: Float,
    private val width: Float,
    private val height: Float,
    private val angle: Float = 0f,
) : VertexShape<PositionVertexFormat>(PositionVertexFormat())
{
    override fun getComponentCount() = vertexDef.getComponentCount()

    override fun getVertexCount() = 4

    /**
     * The vertex index is offset / component count, so offset must fall on a vertex boundary. A
     * zero or negative size makes rectVertices throw.
     */
    override fun fillVertices(floatArray: FloatArray, offset: Int): DrawCommand
    {
        val vertices = GlUtils.rotatedRectVertices(x, y, width, height, angle)

        repeat(getFloatCount()) { i ->
            floatArray[offset + i] = vertices[i]
        }

        return DrawRange(offset / getComponentCount(), getVertexCount())
    }
}
