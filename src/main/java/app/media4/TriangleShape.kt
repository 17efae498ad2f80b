package app.media4

import android.graphics.PointF

/**
 * Writes a single triangle's three points into the shared vertex array as x, y pairs and returns a
 * TrianglesRange covering them.
 */
class TriangleShape(
    private val p1: PointF,
    private val p2: PointF,
    private val p3: PointF
) : VertexShape<PositionVertexFormat>(PositionVertexFormat()) {
    private val vertexCount = 3
    private val componentCount: Int = this.vertexDef.getComponentCount()

    override fun getComponentCount(): Int {
        return this.componentCount
    }

    override fun getVertexCount(): Int {
        return this.vertexCount
    }

    override fun fillVertices(floatArray: FloatArray, offset: Int): DrawCommand {
        var currentOffset = offset
        floatArray[currentOffset++] = p1.x
        floatArray[currentOffset++] = p1.y
        floatArray[currentOffset++] = p2.x
        floatArray[currentOffset++] = p2.y
        floatArray[currentOffset++] = p3.x
        // The final write skips the increment because nothing follows it; exactly six floats are
        // written.
        floatArray[currentOffset] = p3.y
        // The start vertex is the float offset divided by the component count, matching the other
        // shapes.
        return TrianglesRange(offset / getComponentCount(), getVertexCount())
    }
}
