/*
 * Draws sixteen capsule-shaped colored stripes that slide along a 30° tilt with staggered starts.
 * The mesh is one 9-unit rect with half-circle caps, and it is drawn once per stripe with that
 * stripe's matrix and color.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix.*
import kotlin.math.sin
import kotlin.math.tan

class StripeScene(shaderProgram: ColorConfettiProgram) : Effect<ColorConfettiProgram, PositionVertexFormat>(shaderProgram) {
    override val mesh: MeshBatch<PositionVertexFormat>

    private val stripes: List<Stripe>

    override fun onDraw(transitionTime: Float) {
        stripes.forEach { stripe ->
            val matrix = stripe.computeMatrix(matrix, transitionTime)
            shaderProgram.setMatrix(matrix)
            shaderProgram.setColor(stripe.getColor())

            mesh.drawAll()
        }
    }

    class Stripe(
            private val startX: Float,
            private val startY: Float,
            private val color: Int,
            private val stripeNumber: Int
    ) {
        private val matrix = FloatArray(16)
        /**
         * Rotation in degrees about z; it matches the π/6 angle createStripe uses for its start
         * positions.
         */
        private val rotation = 30f
        fun getColor() = color
        fun computeMatrix(matrix: FloatArray, transitionTime: Float): FloatArray {
            System.arraycopy(matrix, 0, this.matrix, 0, matrix.size)
            // Delay accelerating the stripes: the amount of transition they spend in the ease-out range:
            val processWeight = 0.75f
            val travelTime = 0.25f
            // Spacing between start times, 0.25 / 16 = 0.015625. Stripe n starts moving at n ×
            // 0.015625 and finishes 0.75 later; for example, stripe 15 runs from 0.234 to 0.984.
            val stepInterval = travelTime / TOTAL_STRIPES

            val stripeProgress = (((transitionTime - stripeNumber * stepInterval) / processWeight))
                    .coerceIn(0f..1f)
            // Eases the stripe up to 12 units of travel, which are subtracted from x so the stripe
            // moves toward negative x.
            val travelDistance = Interpolation.smoothstep(stripeProgress) * 12f
            val translationY = startY
            val translationX = startX - travelDistance
            // Rotating before translating makes the translation run along the 30° tilted axis
            // rather than the screen axes.
            rotateM(this.matrix, 0, rotation, 0f, 0f, 1f)
            translateM(this.matrix, 0, translationX, translationY, 0f)
            return this.matrix
        }

        companion object {
            fun createStripe(stripeNumber: Int, color: Int): Stripe {
                val height = 0.1735f
                val width = 9f / TOTAL_STRIPES
                // Centers the rows around y = 0, one height apart; stripe 0 sits at 7.5 × 0.1735 =
                // 1.30125 and stripe 15 at -1.30125.
                val translationY = -(stripeNumber - TOTAL_STRIPES / 2f + 0.5f) * height
                val angle = (Math.PI / 6.0).toFloat()
                // For stripe 0: width 0.5625 / sin 30° = 1.125, minus 1.30125 / tan 30° ≈ 2.254,
                // plus 4.5 and 0.1735, gives x ≈ 3.545.
                val translationX = width / sin(angle) - translationY / tan(angle) + 4.5f + height
                return Stripe(translationX, translationY, color, stripeNumber)
            }
        }
    }

    companion object {
        const val TOTAL_STRIPES = 16
    }

    init {
        val builder = MeshBuilder(PositionVertexFormat())
        // Same height as createStripe's row spacing, so adjacent stripes sit flush.
        val height = 0.1735f
        val minY = -height / 2f
        val minX = -4.5f
        val radius = height / 2f

        // A 9-unit rect from -4.5 to 4.5 with 20-point half circles of radius height/2: the left
        // cap spans 180–360° and the right cap 0–180°.
        builder.addShape(BoundsRect(minX, minY, 9f, height))
                .addShape(CircleSegment(PointF(minX, 0f), radius, 180f, 360f, 20))
                .addShape(CircleSegment(PointF(-minX, 0f), radius, 0f, 180f, 20))

        mesh = builder.build()

        val colors = intArrayOf(
                0xFF00A924.toInt(),
                0xFFE9D502.toInt(),
                0xFFFF8B00.toInt(),
                0xFFDA3A18.toInt(),
                0xFFA0F5F0.toInt())
        // Colors cycle by index modulo 5, so stripe 5 repeats stripe 0's color.
        stripes = List(TOTAL_STRIPES) {
            Stripe.createStripe(it, colors[it % colors.size])
        }
    }
}
