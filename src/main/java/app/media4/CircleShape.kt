/*
 * Produces a circle as a single run of position vertices: GlUtils generates numPoints points
 * around the centre, which are copied into the shared vertex array, and a DrawRange covering them
 * is returned.
 */
package app.media4

import android.graphics.PointF

class CircleShape(
    private val center: PointF,
    private val r: Float,
    private val numPoints: Int
) : VertexShape<PositionVertexFormat>(PositionVertexFormat()) {
    /**
     * Despite its name, this field holds the vertex definition's component count, not the number
     * of vertices.
     */
    private val vertexCount: Int = this.vertexDef.getComponentCount()

    override fun getComponentCount(): Int {
        return this.vertexCount
    }

    override fun getVertexCount(): Int {
        return this.numPoints
    }

    override fun fillVertices(floatArray: FloatArray, offset: Int): DrawCommand {
        val circleSegment = GlUtils.circleVertices(
            center.x,
            center.y,
            r,
            getVertexCount()
        )
        // Guards the copy below: the generated array must be exactly as long as the float span
        // that this shape reserves in the mesh.
        require(circleSegment.size == getFloatCount()) { "Invalid circle segment size ${circleSegment.size}, expected ${getFloatCount()}" }
        for (i in 0 until getFloatCount()) {
            floatArray[offset + i] = circleSegment[i]
        }
        // The offset is a float index; dividing by the component count gives the first vertex
        // index, so with two components an offset of 12 starts at vertex 6.
        return DrawRange(offset / getComponentCount(), getVertexCount())
    }
}
