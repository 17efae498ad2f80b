/*
 * Builds a thin zigzag strip as ten triangles: 30 vertices of 2 floats, stacked up the y axis from
 * −0.4 to 0.48 in steps of 0.08.
 */
package app.media4

class ZigzagShape : VertexShape<PositionVertexFormat>(PositionVertexFormat()) {
    private val segmentCount = 10
    private val pointCount = 30
    private val vertexCount = vertexDef.getComponentCount()

    override fun getVertexCount() = pointCount

    override fun getComponentCount() = vertexCount

    override fun fillVertices(floatArray: FloatArray, offset: Int): DrawCommand {
        var index = offset
        val segDx = 0.8f / segmentCount
        for (i in 0 until segmentCount) {
            floatArray[index++] = 0f
            floatArray[index++] = -0.4f + i*segDx
            // x is −0.006 for even i and +0.006 for odd i. Writing two floats per vertex assumes a
            // two-component format, and the same count turns the float offset into a vertex index
            // below.
            floatArray[index++] = 0.006F*(i % 2 - 0.5f)*2f + 0f
            floatArray[index++] = -0.4f + (i + 1)*segDx
            floatArray[index++] = 0f
            floatArray[index++] = -0.4f + (i + 2)*segDx
        }


        return TrianglesRange(offset / getComponentCount(), getVertexCount())
    }
}
