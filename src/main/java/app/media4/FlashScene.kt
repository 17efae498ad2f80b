/*
 * Animates fourteen circular puffs that appear at staggered start times, pop in, settle to a size
 * and rise upward. createPuff turns a start time, position, rise rate and three scales into a
 * waypoint list through createWaypoints and createWaypoint. onDraw binds one circle texture, skips
 * puffs that have not started, and draws each remaining puff's quad with its own matrix and color.
 * Every Puff owns a scratch matrix that its computeMatrix overwrites each call.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix

class FlashScene(
    shaderProgram: TexturedConfettiProgram,
    private val textureBlackCircle: Int
) : Effect<TexturedConfettiProgram, QuadVertexDef>(shaderProgram) {

    class Puff(
        private val index: Int,
        private val startTime: Float,
        val color: Int,
        private val cx: Float,
        private val cy: Float,
        private val animation: List<AnimationWaypoint>,
    ) {
        private val matrix = FloatArray(16)

        fun isStarted(time: Float) = time >= startTime

        /**
         * Translate is multiplied before scale, so the .5-wide quad is resized about its own
         * centre and then placed at the waypoint position. smooth defaults to false, and onDraw
         * uses that default.
         */
        fun computeMatrix(matrix: FloatArray, transitionTime: Float, smooth: Boolean = false): FloatArray {
            matrix.copyInto(this.matrix)

            val waypoint = Interpolation.findWaypoint(animation, transitionTime, SmoothingFlags(smooth))

            // Translate center to apply the animation
            Matrix.translateM(this.matrix, 0, waypoint.pos.x, waypoint.pos.y, 0f)
            Matrix.scaleM(this.matrix, 0, waypoint.scale.x, waypoint.scale.y, 1f)

            return this.matrix
        }
    }

    // Set inside the run section below, which a val cannot be.
    override lateinit var mesh: MeshBatch<QuadVertexDef>

    private val puffs: List<Puff>

    init {
        /* Section - Mesh */
        run {
            val builder = MeshBuilder(QuadVertexDef())
            // A .5-wide square centred on the origin; waypoint scales size it, so scale 4 makes it
            // 2 wide.
            builder.addShape(RotatedRectShape(-.25f, -.25f, .5f, .5f, 0f))
            mesh = builder.build()
        }

        /* Section - Puffs */
        puffs = listOf(
            createPuff(0f, PointF(.5f, -.18f), 1.13f, 0f, .3f, .5f),
            createPuff(.01f, PointF(-.3f, .15f), 1.13f, 0f, .65f, .9f),
            createPuff(.01f, PointF(-.15f, -.5f), 1.13f, 0f, .3f, .5f),
            createPuff(.03f, PointF(.85f, -.43f), 1.13f, 0f, .65f, .9f),
            createPuff(.05f, PointF(-.85f, .03f), 1.13f, 0f, .3f, .5f),
            createPuff(.08f, PointF(.25f, .03f), 1.13f, 0f, .65f, .9f),
            createPuff(.12f, PointF(-.67f,-.4f), 1.13f, 0f, .6f, .8f),
            createPuff(.17f, PointF(.15f, -.8f), 2.5f, 2f, 2f, 2f),
            createPuff(.25f, PointF(-.65f, -1f), 6f, 4f, 4f, 4f),
            createPuff(.3f, PointF(.65f, -1.2f), 6f, 4f, 4f, 4f),
            createPuff(.4f, PointF(0f, -2f), 12f, 7f, 7f, 7f),

            createPuff(.6f, PointF(.7f, 0f), 2f, 0f, .3f, .5f),
            createPuff(.6f, PointF(-.7f, 0f), 2f, 0f, .3f, .5f),
            createPuff(.6f, PointF(.3f, -.2f), 2f, 0f, .65f, .9f),
        )
    }

    /**
     * Keyframes come at startTime, +.05, +.1 and +1 (clamped to 1), with scales full, early, mid
     * and mid. For the first puff, scale goes 0 → .5 → .3 and stays .3. Times only rise while
     * startTime + .1 stays below 1; every puff here starts at .6 or earlier.
     */
    private fun createWaypoints(startTime: Float, position: PointF, rise: Float, full: Float, mid: Float, early: Float) = ArrayList<AnimationWaypoint>().apply {
        // A zero-scale key at time 0 holds the puff before its start; startTime 0 already has its
        // own key at 0.
        if (startTime != 0f) add(AnimationWaypoint(0f, position, 0f, 0f))
        add(createWaypoint(startTime, .0f, position, rise, full))
        add(createWaypoint(startTime, .05f, position, rise, early))
        add(createWaypoint(startTime, .1f, position, rise, mid))
        add(createWaypoint(startTime, 1f, position, rise, mid))
    }

    private fun createWaypoint(startTime: Float, time: Float, position: PointF, rise: Float, scale: Float): AnimationWaypoint {
        val waypointTime = (time + startTime).coerceAtMost(1f)
        // Height grows with elapsed time, not with the clamped span. Start .25, y −1, rise 6 gives
        // y −.7 at .30, −.4 at .35 and 3.5 at 1.
        return AnimationWaypoint(waypointTime, PointF(position.x, position.y + (waypointTime - startTime) * rise), scale, 0f)
    }

    private fun createPuff(startTime: Float, position: PointF, rise: Float, full: Float, mid: Float, early: Float): Puff {
        val waypoints = createWaypoints(startTime, position, rise, full, mid, early)
        // Every puff gets the same opaque color; index, cx and cy are fixed at zero.
        return Puff(0, startTime, 0xFFFF0027.toInt(), 0f, 0f, waypoints)
    }

    override fun onDraw(transitionTime: Float) {
        shaderProgram.bindTexture(textureBlackCircle)

        for (puff in puffs.filter { it.isStarted(transitionTime) }) {
            val matrix = puff.computeMatrix(matrix, transitionTime)

            shaderProgram.setMatrix(matrix)
            shaderProgram.setColor(puff.color)
            mesh.drawAll()
        }
    }
}
