/*
 * Draws a grid of thirty colored discs that stay hidden, pop in, shrink slightly, then swell and
 * vanish over the transition while all of them drift with one shared camera path. One circle mesh
 * is built once and drawn again for every disc. Each Arc turns the pass matrix into its own model
 * matrix from interpolated waypoints, and onDraw loads that matrix and the disc's color before
 * each draw.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import kotlin.math.abs

class ArcColorEffect(shaderProgram: ColorConfettiProgram): Effect<ColorConfettiProgram, PositionVertexFormat>(shaderProgram)
{
    private val arcs: List<Arc>

    override val mesh = MeshBuilder(PositionVertexFormat()).also {
        val circle = CircleSegment(PointF(0f, 0f), 1f, 0f, 360f, 32)
        it.addShape(circle)
    }.build()

    /**
     * One disc: a fixed grid center, a color, and waypoint tables keyed by transition time.
     */
    class Arc(private val index: Int, val color: Int, private val cx: Float, private val cy: Float, private val scaleWaypoints: Map<Float, Float>, private val cameraWaypoints: Map<Float, PointF>)
    {
        private val matrix = FloatArray(16)
        // Copies the incoming matrix into this arc's own buffer, so the caller's matrix stays
        // unchanged. The same buffer is returned on every call, so it must be used before the next
        // call. The scale waypoint is divided by 4, so the peak waypoint value of 1 gives a
        // quarter-size circle.
        fun transform(matrix: FloatArray, transitionTime: Float): FloatArray
        {
            matrix.copyInto(this.matrix, 0, 0, matrix.size)

            val cameraPosition = Interpolation.interpolatePointMap(cameraWaypoints, transitionTime)
            val pos1 = PointF(cameraPosition.x + cx, cameraPosition.y + cy)

            Matrix.translateM(this.matrix, 0, pos1.x, pos1.y, 0f)

            val scale = Interpolation.interpolateMap(scaleWaypoints, transitionTime) / 4f
            Matrix.scaleM(this.matrix, 0, scale, scale, scale)

            return this.matrix
        }
    }

    companion object
    {
        // The parameter delays the intro: the disc stays at 0 until time f, reaches 0.1 by f +
        // 0.07 and holds there, then falls to 0.06. After that, every disc grows to 1 at 0.5 and
        // returns to 0 at 1. For example, f = 0.14 puts the keys at 0.14, 0.21, 0.27, 0.34 and
        // 0.44.
        private fun buildScaleWaypoints(f: Float) = mapOf(
            0f to 0f,
            (0f + f) to 0f,
            (0.07f + f) to 0.1f,
            (0.13f + f) to 0.1f,
            (0.2f + f) to 0.06f,
            (0.3f + f) to 0.06f,
            (0.5f) to 1f,
            (1f) to 0f,
        )
    }

    init
    {
        // The camera stays put until 0.3, then shifts every disc up by 0.5 by the end.
        val cameraWaypoints = mapOf(
            0f to PointF(0f, 0f),
            .3f to PointF(0f, 0f),
            1f to PointF(0f, .5f),
        )
        val colors = intArrayOf(
            0xFFA0F5F0.toInt(),
            0xFFDA3A18.toInt(),
            0xFF00A924.toInt(),
            0xFFFF8B00.toInt(),
            0xFFE9D502.toInt(),
            0xFF00A924.toInt(),
            0xFFFF8B00.toInt(),
            0xFFA0F5F0.toInt(),
            0xFFDA3A18.toInt(),
            0xFF00A924.toInt(),
        )
        // Six rows of five discs. Odd rows shift right by 0.25, and the delay is larger toward row
        // 3. Row 3, column 4 gives 4 * 0.05 / 5 + 2 * 0.05 = 0.14. Row 1, column 3 takes colors[3
        // * 2 + 1] = colors[7], so the column and row parity together index all ten colors.
        arcs = (0 until 6).flatMap { row ->
            val offsetT = (row % 2) * 0.25f

            (0 until 5).map { column ->

                val scale = column * 0.05f / 5 +
                    (2 - abs(row - 3)) * 0.05f

                val waypoints = buildScaleWaypoints(scale)

                Arc(index = row * 6 + column,
                    color = colors[column * 2 + (row % 2)],
                    cx = -1.25F + offsetT + (column * 0.5f),
                    cy = -.5F + row * 0.25f,
                    scaleWaypoints = waypoints,
                    cameraWaypoints = cameraWaypoints)
            }
        }
    }

    /**
     * Discs are drawn in list order, row by row, so later rows paint over earlier ones where they
     * overlap.
     */
    override fun onDraw(transitionTime: Float)
    {
        arcs.forEach { segment ->
            val newTransformation = segment.transform(matrix, transitionTime)
            shaderProgram.setMatrix(newTransformation)

            shaderProgram.setColor(segment.color)
            mesh.drawAll()
        }
    }
}
