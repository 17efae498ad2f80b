/*
 * Animates eighteen tinted confetti quads whose keyframes span times 0 to 1. The constructor
 * builds one small quad mesh and a shuffled particle list, with colors and keyframes coming from
 * the companion helpers. In onDraw, the balloon texture is bound once. Then each particle supplies
 * a matrix for the current time, and its matrix and color are uploaded before the shared mesh is
 * redrawn.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix

class ConfettiSegment(shaderProgram: ConfettiShaderProgram, private val textureBalloon: Int): Effect<ConfettiShaderProgram, QuadVertexDef>(
    shaderProgram
) {
    override val mesh: MeshBatch<QuadVertexDef>
    private val particles: List<ConfettiParticle>

    init {
        // One quad is shared by all particles, and only the matrix and color uniforms differ
        // between draws.
        val meshBuilder = MeshBuilder(QuadVertexDef())
        val quad: VertexShape<QuadVertexDef> = RotatedRectShape(-0.35f, -0.35f, 0.7f, 0.7f, 0.0f)
        meshBuilder.addShape(quad)
        mesh = meshBuilder.build()

        // ORing each RGB value with 0xFF000000 sets its alpha byte to 255, so setColor sends an
        // alpha of 1.0.
        val colors = intArrayOf(
            0xe39f50 or 0xFF000000.toInt(),
            0xe7db4f or 0xFF000000.toInt(),
            0x9f2b49 or 0xFF000000.toInt(),
            0xdc49b7 or 0xFF000000.toInt()
        )

        // The staggerDelay must stay at most 0.24, because buildWaypoints puts 0.36 + staggerDelay
        // ahead of its fixed 0.60 keyframe and the times must keep rising.
        val particles = mutableListOf(
            createParticle(colors, 0, 0.0f, PointF(0.0f, 0.81f), 0.6f, -10.5f),
            createParticle(colors, 1, 0.0f, PointF(0.82f, 0.88f), 0.9f, -10.5f),
            createParticle(colors, 2, 0.04f, PointF(-0.73f, 0.82f), 0.5f, -10.5f),
            createParticle(colors, 3, 0.06f, PointF(-0.38f, 0.97f), 1.1f, -10.5f),
            createParticle(colors, 4, 0.11f, PointF(-0.86f, 0.82f), 0.6f, -10.5f),
            createParticle(colors, 5, 0.12f, PointF(0.50f, 0.98f), 1.4f, -10.5f),
            createParticle(colors, 6, 0.14f, PointF(-0.01f, 1.03f), 0.6f, -10.5f),
            createParticle(colors, 7, 0.14f, PointF(-0.65f, 1.25f), 1.4f, -10.5f),
            createParticle(colors, 8, 0.15f, PointF(0.59f, 1.30f), 0.9f, -10.5f),
            createParticle(colors, 9, 0.15f, PointF(-0.85f, 1.20f), 0.7f, -10.5f),
            createParticle(colors, 10, 0.16f, PointF(0.00f, 1.35f), 1.4f, -10.5f),
            createParticle(colors, 11, 0.16f, PointF(0.90f, 1.32f), 1.1f, -10.5f),
            createParticle(colors, 12, 0.17f, PointF(0.00f, 1.70f), 0.8f, -10.5f),
            createParticle(colors, 13, 0.18f, PointF(0.82f, 1.77f), 1.1f, -10.5f),
            createParticle(colors, 14, 0.19f, PointF(-0.73f, 1.69f), 0.8f, -10.5f),
            createParticle(colors, 15, 0.19f, PointF(-0.38f, 1.83f), 1.3f, -10.5f),
            createParticle(colors, 16, 0.18f, PointF(0.52f, 1.74f), 1.1f, -10.5f),
            createParticle(colors, 17, 0.2f, PointF(-0.86f, 1.66f), 0.9f, -10.5f)
        )
        // Shuffling changes only the draw order, and so which quads overlap which; colors stay
        // tied to index, not to list position.
        particles.shuffle()

        this.particles = particles
    }

    override fun onDraw(transitionTime: Float) {
        shaderProgram.bindTexture(textureBalloon)

        for (particle in particles) {
            // The returned array belongs to the particle and is overwritten on its next call, so
            // it is uploaded straight away.
            val matrix = particle.computeMatrix(matrix, transitionTime)
            shaderProgram.setMatrix(matrix)
            shaderProgram.setColor(particle.color)
            mesh.drawAll()
        }
    }

    class ConfettiParticle (private val index: Int, val color: Int, private val waypoints: List<AnimationWaypoint>) {
        private val matrix = FloatArray(16)

        fun computeMatrix(matrix: FloatArray, transitionTime: Float): FloatArray {
            // Copying the caller's matrix into this particle's buffer leaves the caller's array
            // unchanged.
            matrix.copyInto(this.matrix, 0, 0, this.matrix.size)

            val uiProps = Interpolation.findWaypoint(waypoints, transitionTime, SmoothingFlags(false, true, true))
            val scale = uiProps.scale
            val pos = uiProps.pos

            // android.opengl.Matrix post-multiplies, so the result is base × T × S × R: vertices
            // are rotated about the quad origin, then scaled, then moved to pos.
            Matrix.translateM(this.matrix, 0, pos.x,pos.y, 0.0f)
            Matrix.scaleM(this.matrix, 0, scale.x, scale.y, 1.0f)
            Matrix.rotateM(this.matrix, 0, uiProps.rotation, 0.0f, 0.0f, 1.0f)

            return this.matrix
        }
    }

    companion object {
        private fun createParticle(
            colors: IntArray,
            index: Int,
            staggerDelay: Float,
            basePos: PointF,
            sizeScale: Float,
            heightIncrease: Float): ConfettiParticle {
            // Colors cycle every four particles; for example, index 5 gives 5 % 4 = 1, which
            // selects colors[1].
            val color = colors[index % colors.size]
            val waypoints = buildWaypoints(staggerDelay, basePos, heightIncrease, sizeScale)

            return ConfettiParticle(
                index,
                color,
                waypoints
            )
        }

        private fun buildWaypoints(
            staggerDelay: Float,
            basePos: PointF,
            heightIncrease: Float,
            sizeScale: Float
        ): List<AnimationWaypoint> {
            // With heightIncrease -10.5, heightDisplacement is -1.26 and canvasHeightAdjustment is
            // -4.2. For basePos (0, 0.81), that gives a raisedPos y of -0.45, a peakHeight of
            // -0.35 and a finalFallPos y of -4.65.
            val heightDisplacement = heightIncrease * 0.12f
            val canvasHeightAdjustment = heightIncrease * (1.0f - 0.6f)

            val raisedPos = PointF(basePos.x, basePos.y + heightDisplacement)
            val peakHeight = raisedPos.y + 0.1f
            val finalFallPos = PointF(basePos.x, raisedPos.y + canvasHeightAdjustment)

            // The particle holds at basePos until staggerDelay, reaches raisedPos 0.12 later,
            // rises 0.1 and returns, rests until 0.60, then drops to finalFallPos at 1.00. Across
            // these keyframes the fourth argument goes 16, 16, 0, -16, 0, 0, 32.
            return ArrayList<AnimationWaypoint>().apply {
                add(AnimationWaypoint(0.00f, basePos, sizeScale, 16f))
                add(AnimationWaypoint(staggerDelay, basePos, sizeScale, 16f))

                add(AnimationWaypoint(0.12f + staggerDelay, raisedPos, sizeScale, 0.0f))
                add(AnimationWaypoint(0.24f + staggerDelay, PointF(raisedPos.x, peakHeight), sizeScale, -16f))
                add(AnimationWaypoint(0.35999998f + staggerDelay, raisedPos, sizeScale, 0.0f))
                add(AnimationWaypoint(0.60f, raisedPos, sizeScale, 0.0f))
                add(AnimationWaypoint(1.00f, finalFallPos, sizeScale, 32f))
            }
        }
    }
}
