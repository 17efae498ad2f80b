package app.media4

import kotlin.math.cos
import kotlin.math.sin

/**
 * Rectangle with rounded corners, drawn as a triangle fan: the centre, then cornerSegments + 1
 * points on each corner arc going counter-clockwise, then the first arc point again to close.
 */
class RoundedRectShape(
    private val x: Float,
    private val y: Float,
    private val width: Float,
    private val height: Float,
    private val radius: Float,
    private val cornerSegments: Int
) : VertexShape<PositionVertexFormat>(PositionVertexFormat()) {

    override fun getComponentCount(): Int = vertexDef.getComponentCount()

    override fun getVertexCount(): Int = 4 * (cornerSegments + 1) + 2

    override fun fillVertices(destination: FloatArray, offset: Int): DrawCommand {
        var o = offset
        destination[o++] = x + width / 2f
        destination[o++] = y + height / 2f
        // Corner centres counter-clockwise from bottom right, each with its arc's start angle.
        val corners = arrayOf(
            floatArrayOf(x + width - radius, y + radius, -90f),
            floatArrayOf(x + width - radius, y + height - radius, 0f),
            floatArrayOf(x + radius, y + height - radius, 90f),
            floatArrayOf(x + radius, y + radius, 180f)
        )
        for (corner in corners) {
            for (i in 0..cornerSegments) {
                val angle = Math.toRadians((corner[2] + 90f * i / cornerSegments).toDouble())
                destination[o++] = corner[0] + radius * cos(angle).toFloat()
                destination[o++] = corner[1] + radius * sin(angle).toFloat()
            }
        }
        destination[o++] = destination[offset + 2]
        destination[o] = destination[offset + 3]
        return DrawRange(offset / getComponentCount(), getVertexCount())
    }
}
