/*
 * Animates 85 confetti squares in ten staggered rows; each slides into place, hangs there, then
 * slides away. init makes a one-square mesh and lays out the pieces with a seeded generator.
 * spawnPieces makes two offset rows, and spawnRow spreads pieces across x and builds each path
 * through createPiece and buildPath. onDraw binds one texture and, for each started piece, sets
 * its matrix and color and draws the whole mesh.
 */
package app.media4

import android.graphics.PointF
import kotlin.random.Random

class ConfettiEffect(shaderProgram: TexturedConfettiProgram, private val texture: Int)
    : Effect<TexturedConfettiProgram, QuadVertexDef>(shaderProgram) {

    override val mesh: MeshBatch<QuadVertexDef>;

    /**
     * Holds one square's color and keyframes; computeMatrix overwrites one array per piece and
     * returns it.
     */
    class ConfettiPiece
    (val index: Int, private val startTime: Float, val color: Int, private val cx: Float, private val cy: Float, private val animation: List<AnimationWaypoint>, private val shaderProgram: TexturedConfettiProgram) {

        private val matrix: FloatArray = FloatArray(16)

        fun isStarted(t: Float): Boolean
                = t >= startTime

        // Result = vpMatrix · T(pos) · S(scale), with no rotation.
        fun computeMatrix(vpMatrix: FloatArray, t: Float): FloatArray {

            vpMatrix.copyInto(matrix, 0, 0, matrix.size)

            val wp = Interpolation.findWaypoint(animation, t, SmoothingFlags(true))

            android.opengl.Matrix.translateM(matrix, 0, wp.pos.x, wp.pos.y, 0f)
            android.opengl.Matrix.scaleM(matrix, 0, wp.scale.x, wp.scale.y, 1f)

            return matrix
        }
    }

    private val pieces: List<ConfettiPiece>

    init {
        val builder = MeshBuilder(QuadVertexDef())
        builder.addShape(RotatedRectShape(-0.25f, -0.25f, 0.5f, 0.5f, 0f))
        mesh = builder.build()

        // velocity is the time at which the piece reaches position. E.g. velocity 0.12, breakup
        // 0.67: at t 0 it is 0.32 lower in y, it holds position from 0.12 to between 0.67 and
        // 0.72, and it ends 1.8 higher in y at 1. Times ascend only while velocity < breakup; the
        // calls below keep velocity ≤ 0.49 and breakup ≥ 0.55.
        fun buildPath(lifeRandom: Random, velocity: Float, position: PointF, breakup: Float): MutableList<AnimationWaypoint> {

            val result = mutableListOf<AnimationWaypoint>()
            val start = PointF(position.x, position.y - (velocity - 0.04f) * 4f)
            result.add(AnimationWaypoint(0.0f, start, 0.9f, 0f))
            result.add(AnimationWaypoint(velocity, position, 0.9f, 0f))
            result.add(AnimationWaypoint(breakup + lifeRandom.nextFloat() / 20f, position, 0.9f, 0f))

            val end = PointF(position.x, position.y + (1f - breakup + velocity) * 4f)
            result.add(AnimationWaypoint(1.0f, end, 0.9f, 0f))

            return result
        }

        // startTime is 0, so isStarted holds for any t ≥ 0; lifetime becomes buildPath's velocity.
        fun createPiece(random: Random, color: Int, lifetime: Float, location: PointF, breakup: Float): ConfettiPiece
                = ConfettiPiece(0, 0f, color, 0f, 0f, buildPath(random, lifetime, location, breakup), shaderProgram)

        // x runs from 1 at i = 0 to -1 at the last piece, plus 0.1 on odd rows, so row 1 with 8
        // pieces spans 1.1 to -0.9. count must be at least 2, else scale is 0 and the divisions
        // give NaN.
        fun spawnRow(random: Random, colors: List<Int>, count: Int, row: Int, hiddenPortion: Float, vertDisplacement: Float, horizDisplacement: Float, breakup: Float) : MutableList<ConfettiPiece> {
            val result = mutableListOf<ConfettiPiece>()
            val horizontalOffset = 0.2f * (row.rem(2)) / 2
            val scale = (count - 1).toFloat()
            for (i in 0 until count) {
                val reverseIndex = (count - i - 1).toFloat()
                // 0 for the first piece and 1 for the last, so lifetime grows by horizDisplacement
                // along the row: 0.12 to 0.17 in the first call.
                val normalizedTime = i / scale

                val top = reverseIndex / scale * 2f + horizontalOffset - 1f

                // This draw comes before buildPath's own draw; the seeded layout depends on that
                // order.
                val precomputedRandom = random.nextFloat()

                // Added to y: 0.05 / 9 × 8 ≈ 0.044 for the first of nine and 0 for the last, so
                // each row tilts slightly.
                val offX = (0.05f / count * reverseIndex)
                val offY = precomputedRandom / 15f
                val position = PointF(top, vertDisplacement + offX + offY)
                // The three colors cycle with i and shift by one on odd rows.
                result.add(createPiece(random, colors[(i + row).rem(colors.size)], hiddenPortion + horizDisplacement * normalizedTime, position, breakup))
            }
            return result
        }

        fun spawnPieces(random: Random, colors: List<Int>, count: Int, hiddenPortion: Float, vertDisplacement: Float, horizDisplacement: Float, breakup: Float): MutableList<ConfettiPiece> {

            // The second row sits 0.17 further in y, has one piece fewer and gets the 0.1 x
            // offset.
            val kAdjust = 0.17f
            return (spawnRow(random, colors, count, 0, hiddenPortion, vertDisplacement, horizDisplacement, breakup)
                    + spawnRow(random, colors, count - 1, 1, hiddenPortion, vertDisplacement + kAdjust, horizDisplacement, breakup))
                    .toMutableList()
        }

        // Fixed seed: positions and hang times come out the same on each run.
        val random = Random(100)
        val colors = listOf(0xFFFF0027.toInt(), 0xFFFF8FAE.toInt(), 0xFFFF005C.toInt())

        // Five row pairs: each later pair sits 0.28 further in y, arrives 0.08 later and starts
        // leaving 0.03 earlier.
        pieces = mutableListOf<ConfettiPiece>().apply {
            addAll(spawnPieces(random, colors, 9, 0.12f, -0.6f, 0.05f, 0.67f))
            addAll(spawnPieces(random, colors, 9, 0.20f, -0.32f, 0.05f, 0.64f))
            addAll(spawnPieces(random, colors, 9, 0.28f, -0.04f, 0.05f, 0.61f))
            addAll(spawnPieces(random, colors, 9, 0.36f, 0.24f, 0.05f, 0.58f))
            addAll(spawnPieces(random, colors, 9, 0.44f, 0.52f, 0.05f, 0.55f))
            // shuffle() gets no seeded generator, so draw order, and with it which pieces overlap
            // which, is not fixed by the seed.
            shuffle()
        }
    }

    override fun onDraw(t: Float) {
        shaderProgram.bindTexture(this.texture)
        pieces.filter { it.isStarted(t) }.forEach {

            // Inside also, it is the matrix; after it, it is the piece again, so it.color reads
            // the piece.
            it.computeMatrix(matrix, t).also {
                shaderProgram.setMatrix(it)
            }
            shaderProgram.setColor(it.color)
            mesh.drawAll()
        }
    }
}
