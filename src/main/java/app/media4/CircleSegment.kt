/*
 * Supplies the vertices of an arc between two angles as one mesh shape. fillVertices gets
 * numPoints 2D positions from GlUtils, checks their count, copies them into the shared float
 * buffer, and returns a draw range counted in vertices.
 */
package app.media4

import android.graphics.PointF

/**
 * A circle segment, with vertices at a given center and start/end angles specified in degrees with
 * |center| and |radius| in NDC.
 */
class CircleSegment(
    private val center: PointF, private val radius: Float, private val startAngle: Float, private val endAngle: Float,
    private val numPoints: Int
) : VertexShape<PositionVertexFormat>(PositionVertexFormat()) {
    private val componentCount: Int

    override fun getVertexCount(): Int {
        return numPoints
    }

    override fun getComponentCount(): Int {
        return componentCount
    }

    override fun fillVertices(destination: FloatArray, offset: Int): DrawCommand {
        val vertices = GlUtils.arcVertices(center.x, center.y, radius, startAngle, endAngle, getVertexCount())
        // Rejects a result from GlUtils whose size differs from numPoints × componentCount, since
        // a wrong count would misalign every shape written after this one.
        require(vertices.size == getFloatCount()) {
            "Invalid circle segment size ${vertices.size}, expected ${getFloatCount()}"
        }

        for (i in 0 until getFloatCount())
            destination[offset + i] = vertices[i]

        // offset is counted in floats, so dividing by componentCount gives the first vertex index;
        // for example, offset 8 with 2 components starts at vertex 4.
        return DrawRange(offset / componentCount, getVertexCount())
    }

    init {
        componentCount = vertexDef.getComponentCount()
    }
}
