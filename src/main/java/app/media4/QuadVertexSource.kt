/*
 * Supplies four 2D corner points as one shape: fillVertices writes them as x,y pairs at the given
 * float offset and returns a triangle-fan draw over those four vertices. The corners must be given
 * in order around the quad for the fan to cover it.
 */
package app.media4

class QuadVertexSource(
    private val x1: Float, private val y1: Float,
    private val x2: Float, private val y2: Float,
    private val x3: Float, private val y3: Float,
    private val x4: Float, private val y4: Float
) : VertexShape<PositionVertexFormat>(PositionVertexFormat()) {

    override fun getComponentCount() = vertexDef.getComponentCount()
    override fun getVertexCount() = 4

    override fun fillVertices(floatArray: FloatArray, offset: Int): DrawCommand {
        var index = offset
        floatArray[index++] = x1
        floatArray[index++] = y1

        floatArray[index++] = x2
        floatArray[index++] = y2

        floatArray[index++] = x3
        floatArray[index++] = y3

        floatArray[index++] = x4
        floatArray[index++] = y4

        // Converts the float offset to a vertex index; with two components per vertex, offset 8
        // means drawing starts at vertex 4.
        return DrawRange(offset / getComponentCount(), getVertexCount())
    }

}
