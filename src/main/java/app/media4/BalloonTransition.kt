/*
 * Draws one transition in which coloured balloon sprites rise up the screen. The init block builds
 * a single shared quad mesh and a fixed list of balloons, each holding its own keyframe list. On
 * each frame onDraw binds the balloon texture once, then for every balloon derives a matrix from
 * the effect's base matrix, sets it and the balloon's colour, and draws the quad again. Each
 * balloon stays at scale zero until its start time, pops up, sways left and right while climbing,
 * then drifts to a final height.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import kotlin.random.Random

class BalloonTransition(shaderProgram: ConfettiShaderProgram, private val textureBalloon: Int) :
    Effect<ConfettiShaderProgram, QuadVertexDef>(shaderProgram) {
    class Balloon2(
        private val index: Int,
        private val color: Int,
        private val waypoints: List<AnimationWaypoint>
    ) {
        /**
         * Scratch matrix reused by every call, so the array returned by computeMatrix is
         * overwritten by the next call and must be consumed first.
         */
        private val matrix = FloatArray(16)

        fun getColor() = color

        fun computeMatrix(matrix: FloatArray, transitionTime: Float): FloatArray {
            // Copying the base matrix lets translate, scale and rotate work on a private copy,
            // leaving the caller's matrix intact for the next balloon; the base must hold at most
            // 16 floats.
            matrix.copyInto(this.matrix, startIndex = 0, endIndex = matrix.size)
            // The flags ask for scale and rotation to be smoothed between keyframes, while
            // position is not.
            val waypoint =
                Interpolation.findWaypoint(
                    waypoints,
                    transitionTime,
                    SmoothingFlags(smoothScale = true, smoothRotation = true, smoothPos = false)
                )
            // Each call post-multiplies, so vertices are rotated first, then scaled, then
            // translated: the balloon turns about its own centre before it is moved into place.
            Matrix.translateM(this.matrix, 0, waypoint.pos.x, waypoint.pos.y, 0f)
            Matrix.scaleM(this.matrix, 0, waypoint.scale.x, waypoint.scale.y, 1f)
            Matrix.rotateM(this.matrix, 0, waypoint.rotation, 0f, 0f, 1f)
            return this.matrix
        }
    }

    companion object {
        private fun createWaypoints(
            time: Float,
            center: PointF,
            size: Float,
            scale: Float,
            rotation: Float
        ): List<AnimationWaypoint> {
            // Worked offsets: flyDuration is 0.14, so the flight keyframes sit 0.21, 0.35 and 0.42
            // after the start time; with time 0.1 the keyframes fall at 0, 0.1, 0.17, 0.31, 0.45,
            // 0.52 and 1.0.
            val startRocketDuration = 0.07f
            // Start and end rotations mirror the given angle around -24 degrees, so the balloon
            // sways symmetrically about a fixed tilt.
            val rotationStart = rotation + -24f
            val rotationEnd = -rotation + -24f
            val flyDuration = 2 * startRocketDuration
            // Offsets (relative to the start time) of the swaying flight keyframes
            val firstFlyOffset = flyDuration + startRocketDuration
            val secondFlyOffset = flyDuration + firstFlyOffset
            val thirdFlyOffset = secondFlyOffset + startRocketDuration
            val waypoints = mutableListOf<AnimationWaypoint>()

            val p1Pos = PointF(center.x, center.y + size * startRocketDuration)
            val flyPos1 = PointF(center.x, center.y + firstFlyOffset * size)
            val flyPos2 =
                PointF(center.x, center.y + secondFlyOffset * size)
            val flyPos3 =
                PointF(center.x, center.y + thirdFlyOffset * size)
            // Final height depends on the start time, so a balloon that launches later ends lower;
            // time 0.3 with size 2.9 gives center.y + 2.03.
            val endPos = PointF(center.x, center.y + size * (1 - time))

            // The first two keyframes have scale zero, which keeps the balloon invisible until its
            // start time.
            waypoints.add(AnimationWaypoint(0f, center, 0f, rotationStart))
            waypoints.add(AnimationWaypoint(time, center, 0f, rotationStart))
            waypoints.add(AnimationWaypoint(time + startRocketDuration, p1Pos, scale, rotationStart))
            waypoints.add(AnimationWaypoint(time + firstFlyOffset, flyPos1, scale, rotationEnd))
            waypoints.add(AnimationWaypoint(time + secondFlyOffset, flyPos2, scale, rotationStart))
            waypoints.add(AnimationWaypoint(time + thirdFlyOffset, flyPos3, scale, -24f))
            waypoints.add(AnimationWaypoint(1f, endPos, scale, -24f))
            return waypoints
        }

        private fun createBalloon(
            colors: IntArray,
            index: Int,
            time: Float,
            center: PointF,
            scale: Float,
            rotation: Float,
            size: Float
        ): Balloon2 {
            // Colours wrap by index, so index 13 takes colours[3].
            val color = colors[index % colors.size]
            val waypoints = createWaypoints(time, center, size, scale, rotation)
            return Balloon2(index, color, waypoints)
        }
    }

    override val mesh: MeshBatch<QuadVertexDef>
    private val balloons: List<Balloon2>

    init {
        val meshBuilder = MeshBuilder(QuadVertexDef())
        meshBuilder.addShape(RotatedRectShape(-0.35f, -0.35f, 0.7f, 0.7f, 0f))
        mesh = meshBuilder.build()

        val colors = intArrayOf(-1859760, -2703937, -1582257, -6345911, -2340425)
        Random(13)

        // Local wrapper that binds the colour table so the list below passes only per-balloon
        // values.
        fun createBalloon(index: Int, time: Float, center: PointF, scale: Float, rotation: Float, size: Float): Balloon2 =
            BalloonTransition.createBalloon(colors, index, time, center, scale, rotation, size)

        // List order is draw order, so later entries are drawn over earlier ones; index only
        // selects the colour. The largest start time, 0.37, ends its flight keyframes at 0.79,
        // before the closing keyframe at 1.
        balloons =
            listOf(
                createBalloon(0, 0.0f, PointF(-0.4f, -0.25f), 0.5f, -15f, 1.4f),
                createBalloon(1, 0.05f, PointF(0.4f, 0.25f), 1.0f, -5f, 1.4f),
                createBalloon(2, 0.05f, PointF(0.1f, -0.35f), 0.5f, 10f, 1.4f),
                createBalloon(3, 0.10f, PointF(-0.8f, -0.35f), 1.1f, 6f, 1.7f),
                createBalloon(4, 0.10f, PointF(0.8f, -0.05f), 0.4f, -9f, 1.6f),
                createBalloon(5, 0.15f, PointF(-0.27f, 0.0f), 1.2f, -8f, 1.4f),
                createBalloon(6, 0.18f, PointF(0.8f, 0.05f), 0.5f, 10f, 1.4f),
                createBalloon(8, 0.25f, PointF(0.8f, -0.82f), 1.6f, 0f, 2.8f),
                createBalloon(9, 0.30f, PointF(-0.8f, -0.84f), 1.5f, 0f, 2.9f),
                createBalloon(7, 0.20f, PointF(-0.37f, -0.55f), 2.0f, 0f, 2.2f),
                createBalloon(13, 0.37f, PointF(0.0f, -1.80f), 5.5f, 0f, 7.3f)
            )
    }

    /**
     * Every balloon reuses the same quad mesh and texture; only the matrix and colour uniforms
     * change between draws.
     */
    override fun onDraw(transitionTime: Float) {
        shaderProgram.bindTexture(textureBalloon)
        balloons.forEach { balloon ->
            val balloonMatrix = balloon.computeMatrix(matrix, transitionTime)
            shaderProgram.setMatrix(balloonMatrix)
            shaderProgram.setColor(balloon.getColor())
            mesh.drawAll()
        }
    }

}
