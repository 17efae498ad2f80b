/*
 * Draws a comic-style transition and is driven by the transitionTime passed to onDraw. The init
 * block builds one mesh with three draw instructions and fixed waypoint tracks for five
 * rectangular panels (Dot), one spinning element (Spin) and five clouds (Cloud). Each frame,
 * onDraw asks every element for a transform built on the base matrix and issues draws in a fixed
 * order: panels, sparkle, wow, cloud borders, then cloud fills. Dot, Cloud and Spin each own one
 * 16-float scratch array that every compute call overwrites and returns. A returned matrix must
 * therefore be handed to the shader before the same object is asked again.
 */
package app.media4

import android.graphics.Color
import android.graphics.PointF
import android.opengl.Matrix

/**
 * The four texture ids are only passed to bindTexture in onDraw; textureTransparent serves both
 * the panel outlines and the clouds.
 */
class ComicAnimation(
    comicShader: ConfettiProgram,
    private val textureDots1: Int,
    private val textureTransparent: Int,
    private val textureWow: Int,
    private val textureBubbleText: Int
) : Effect<ConfettiProgram, QuadVertexDef>(comicShader) {

    /**
     * A panel that slides along its waypoint track and is drawn as three stacked, shrinking copies
     * of the full-screen quad, which makes two outline rings around a colored fill.
     */
    class Dot(
        private val index: Int,
        private val width: Float,
        private val height: Float,
        val color: Int,
        private val animation: List<AnimationWaypoint>
    ) {
        private val matrix = FloatArray(16)
        /**
         * Instruction 0 spans -1..1, so scaling by half the size yields the wanted size: width .65
         * gives scale .325 and a quad .65 wide.
         */
        private val fullScale = PointF(width / 2f, height / 2f)
        /**
         * Shrinking by .05 leaves a .025 rim on each side; for width .65 the medium layer is .60
         * and the small layer .59, so the black ring is .005 wide.
         */
        private val mediumScale = PointF((width - .05f) / 2f, (height - .05f) / 2f)
        private val smallScale = PointF(((width - .05f) - .01f) / 2f, ((height - .05f) - .01f) / 2f)

        fun computeFullMatrix(matrix: FloatArray, transitionTime: Float): FloatArray {
            return applyTransform(matrix, transitionTime, fullScale)
        }

        fun computeMediumMatrix(matrix: FloatArray, transitionTime: Float): FloatArray {
            return applyTransform(matrix, transitionTime, mediumScale)
        }

        fun computeSmallMatrix(matrix: FloatArray, transitionTime: Float): FloatArray {
            return applyTransform(matrix, transitionTime, smallScale)
        }

        /**
         * Copying the base matrix first keeps transforms from piling up across calls. Rotate is
         * multiplied before translate, so the vertex is scaled, then moved to the waypoint
         * position, then rotated about the origin: a nonzero rotation swings the panel around the
         * origin.
         */
        private fun applyTransform(matrix: FloatArray, time: Float, scale: PointF): FloatArray {
            matrix.copyInto(this.matrix)

            val waypoint = Interpolation.findWaypoint(animation, time, SmoothingFlags(true))
            if (waypoint.rotation != 0f) {
                Matrix.rotateM(this.matrix, 0, waypoint.rotation, 0f, 0f, 1f)
            }
            Matrix.translateM(this.matrix, 0, waypoint.pos.x, waypoint.pos.y, 0f)
            Matrix.scaleM(this.matrix, 0, scale.x, scale.y, 1f)

            return this.matrix
        }
    }

    /**
     * A circle that follows the shared start-to-end track, grows in, holds, then splits off along
     * its own offset and shrinks to nothing after scatterTime. All times inside are progress
     * values from 0 to 1 across the cloud window, not raw transition time.
     */
    class Cloud(
        private val cloudStartWaypoint: AnimationWaypoint,
        private val cloudEndWaypoint: AnimationWaypoint,
        private val maxScale: Float,
        private val offsetStart: PointF,
        private val offsetEnd: PointF,
        private val scatterTime: Float,
    ) {
        private val matrix = FloatArray(16)

        /**
         * Progress by which a cloud reaches maxScale and its full starting offset.
         */
        private val fadeInTime = .25f
        private val endTime = 1f

        /**
         * Linear grow, hold, linear shrink. With maxScale .5 and scatterTime .65: progress .1
         * gives .5 × .4 = .2, progress .5 gives .5, and progress .825 gives .5 × (1 − .5) = .25.
         * Every cloud's scatterTime is at least .25, so the curve has no jump.
         */
        private fun scaleAt(t: Float): Float {
            return if (t > scatterTime) {
                val progress = ((t - scatterTime) / (endTime - scatterTime))
                    .coerceIn(0f, 1f)
                maxScale * (1f - progress)
            } else {
                maxScale * (t / fadeInTime).coerceIn(0f, 1f)
            }
        }

        private fun applyTransform(matrix: FloatArray, time: Float, scale: Float): FloatArray {
            matrix.copyInto(this.matrix)

            // Interpolate center first
            val center = Interpolation.lerpPoint(time, cloudStartWaypoint.pos, cloudEndWaypoint.pos, true)

            // Before scatterTime the offset grows from zero to offsetStart during the fade-in.
            // After it, the offset moves from offsetStart to offsetEnd, so position stays
            // continuous at the switch.
            if (time > scatterTime) {
                val sep = Interpolation.lerpPoint(((time - scatterTime) / (endTime - scatterTime)).coerceIn(0f, 1f),
                    offsetStart, offsetEnd, false)
                Matrix.translateM(this.matrix, 0, center.x + sep.x, center.y + sep.y, 0f)
            } else {
                val scatter = (time / fadeInTime).coerceIn(0f, 1f)
                val sep = PointF(center.x + offsetStart.x * scatter, center.y + offsetStart.y * scatter)
                Matrix.translateM(this.matrix, 0, center.x + offsetStart.x * scatter, center.y + scatter * offsetStart.y, 1f)
            }
            Matrix.scaleM(this.matrix, 0, scale, scale, 1f)
            return this.matrix
        }

        fun computeMatrix(matrix: FloatArray, transitionTime: Float): FloatArray {
            // The window runs from .2 to .8, so transitionTime .5 gives progress .5. Outside the
            // window progress leaves 0..1, which is why onDraw filters with isActive.
            val progress = (transitionTime - cloudStartWaypoint.time) / (cloudEndWaypoint.time - cloudStartWaypoint.time)
            val s = scaleAt(progress)
            return applyTransform(matrix, progress, s)
        }

        fun computeBorderMatrix(matrix: FloatArray, transitionTime: Float): FloatArray {
            val progress = (transitionTime - cloudStartWaypoint.time) / (cloudEndWaypoint.time - cloudStartWaypoint.time)
            // The extra .02 makes the black border circle .006 larger in radius (.3 × .02) than
            // the white fill drawn over it, leaving a thin outline.
            val s = scaleAt(progress) + .02f
            return applyTransform(matrix, progress, s)
        }

        /**
         * Inclusive on both ends, so from .2 to .8 of the transition.
         */
        fun isActive(time: Float) = time in cloudStartWaypoint.time..cloudEndWaypoint.time
    }

    /**
     * Like Dot, but scale also comes from the waypoint, so the size can animate; startTime, index
     * and color are not read here.
     */
    class Spin(
        private val index: Int,
        private val startTime: Float,
        private val color: Int,
        private val animation: List<AnimationWaypoint>
    ) {
        private val matrix = FloatArray(16)

        /**
         * Same rotate, translate, scale order as Dot: the rotation swings the positioned shape
         * about the origin.
         */
        fun computeMatrix(matrix: FloatArray, transitionTime: Float): FloatArray {
            matrix.copyInto(this.matrix)

            val waypoint = Interpolation.findWaypoint(animation, transitionTime, SmoothingFlags(true))
            if (waypoint.rotation != 0f) {
                Matrix.rotateM(this.matrix, 0, waypoint.rotation, 0f, 0f, 1f)
            }
            Matrix.translateM(this.matrix, 0, waypoint.pos.x, waypoint.pos.y, 0f)
            Matrix.scaleM(this.matrix, 0, waypoint.scale.x, waypoint.scale.y, 1f)

            return this.matrix
        }
    }

    // Set inside the run sections below, which a val cannot be.
    override lateinit var mesh: MeshBatch<QuadVertexDef>

    private lateinit var bubbles: List<Dot>
    private lateinit var sparkle: Spin
    private lateinit var clouds: List<Cloud>

    init {
        /* Section - Mesh */
        run {
            // Instruction indices follow the order of addShape calls; onDraw relies on 0 for the
            // full quad, 1 for the .4-wide quad and 2 for the circle of radius .3 with 32
            // segments.
            val builder = MeshBuilder(QuadVertexDef())
            // Instruction 0: Full-screen quad
            builder.addShape(RotatedRectShape(-1f, -1f, 2f, 2f, 0f, 0f, 1f))

            // Instruction 1: Small centered quad
            builder.addShape(RotatedRectShape(-.2f, -.2f, .4f, .4f, 0f, 0f, 1f))

            // Instruction 2: Center Circle
            builder.addShape(UvScaledShape(CircleShape(PointF(0f, 0f), .3f, 32)))

            mesh = builder.build()
        }

        /* Section - Bubbles */
        run {
            // Slides up to y 0 by .35, holds until .65, then continues upward to 1.125.
            val form0 = ArrayList<AnimationWaypoint>().apply {
                add(AnimationWaypoint(0f, PointF(-.675f, -1.125f), 1f, 0f))
                add(AnimationWaypoint(.35f, PointF(-.675f, 0f), 1f, 0f))
                add(AnimationWaypoint(.65f, PointF(-.675f, 0f), 1f, 0f))
                add(AnimationWaypoint(1f, PointF(-.675f, 1.125f), 1f, 0f))
            }

            // Enters from the right, holds at x .325 between .35 and .65, then leaves back to the
            // right.
            val form1 = ArrayList<AnimationWaypoint>().apply {
                add(AnimationWaypoint(0f, PointF(1.675f, .5f), 1f, 0f))
                add(AnimationWaypoint(.35f, PointF(.325f, .5f), 1f, 0f))
                add(AnimationWaypoint(.65f, PointF(.325f, .5f), 1f, 0f))
                add(AnimationWaypoint(1f, PointF(1.675f, .5f), 1f, 0f))
            }

            // top − bottom is .5625, exactly the height of these three panels. Each rises one
            // panel height and falls back.
            val form2 = ArrayList<AnimationWaypoint>().apply {
                val bottom = -.84375f
                val top = -.28125f
                add(AnimationWaypoint(.0f, PointF(-.125f, bottom), 1f, 0f))
                add(AnimationWaypoint(.20f, PointF(-.125f, bottom), 1f, 0f))
                add(AnimationWaypoint(.34f, PointF(-.125f, top), 1f, 0f))
                add(AnimationWaypoint(.60f, PointF(-.125f, top), 1f, 0f))
                add(AnimationWaypoint(.80f, PointF(-.125f, bottom), 1f, 0f))
                add(AnimationWaypoint(1f, PointF(-.125f, bottom), 1f, 0f))

            }
            // Same as form2 but about .05 later and further right, so the three small panels pop
            // up one after another.
            val form3 = ArrayList<AnimationWaypoint>().apply {
                val bottom = -.84375f
                val top = -.28125f
                add(AnimationWaypoint(.0f, PointF(.325f, bottom), 1f, 0f))
                add(AnimationWaypoint(.25f, PointF(.325f, bottom), 1f, 0f))
                add(AnimationWaypoint(.37f, PointF(.325f, top), 1f, 0f))
                add(AnimationWaypoint(.65f, PointF(.325f, top), 1f, 0f))
                add(AnimationWaypoint(.85f, PointF(.325f, bottom), 1f, 0f))
                add(AnimationWaypoint(1f, PointF(.325f, bottom), 1f, 0f))

            }
            // The last of the three staggered panels: it rises from .30 to .40 and falls from .70
            // to .90.
            val form4 = ArrayList<AnimationWaypoint>().apply {
                val bottom = -.84375f
                val top = -.28125f
                add(AnimationWaypoint(.0f, PointF(.775f, bottom), 1f, 0f))
                add(AnimationWaypoint(.30f, PointF(.775f, bottom), 1f, 0f))
                add(AnimationWaypoint(.40f, PointF(.775f, top), 1f, 0f))
                add(AnimationWaypoint(.70f, PointF(.775f, top), 1f, 0f))
                add(AnimationWaypoint(.90f, PointF(.775f, bottom), 1f, 0f))
                add(AnimationWaypoint(1f, PointF(.775f, bottom), 1f, 0f))
            }

            // The ARGB hex literals exceed Int range as Long values, hence toInt.
            bubbles = listOf(
                Dot(0, .65f, 1.125f, 0xFF2299FF.toInt(), form0),
                Dot(1, 1.35f, 1f, Color.rgb(255, 102, 34), form1),
                Dot(2, .45f, .5625f, 0xFFFFFF11.toInt(), form2),
                Dot(3, .45f, .5625f, 0xFFFFFF11.toInt(), form3),
                Dot(4, .45f, .5625f, 0xFFFFFF11.toInt(), form4),
            )
        }

        /* Section - Sparkle */
        run {
            // Spin reads scale and rotation from each waypoint: scale goes 0 → 1 → 0 peaking at .5
            // while rotation goes 30 → 10 → 30 degrees at a fixed position.
            val form = ArrayList<AnimationWaypoint>().apply {
                add(AnimationWaypoint(0f, PointF(-.35f, .25f), 0f, 30f))
                add(AnimationWaypoint(.5f, PointF(-.35f, .25f), 1f, 10f))
                add(AnimationWaypoint(1f, PointF(-.35f, .25f), 0f, 30f))
            }
            sparkle = Spin(0, 0f, -1, form)
        }

        /* Section - Clouds */
        run {
            // The centre track waits until .2, moves from startPoint to endPoint by .8, then
            // holds.
            val startPoint = PointF(-.5f, -.3f)
            val endPoint = PointF(.5f, .3f)
            val form = ArrayList<AnimationWaypoint>().apply {
                add(AnimationWaypoint(.0f, startPoint, 0f, 0f))
                add(AnimationWaypoint(.2f, startPoint, 0f, 0f))
                add(AnimationWaypoint(.8f, endPoint, 0f, 0f))
                add(AnimationWaypoint(1f, endPoint, 0f, 0f))
            }
            // Only the moving segment is handed to the clouds, so their progress 0..1 maps onto
            // transition time .2..0.8.
            val start = form[1]
            val end = form[2]

            // Fixes the shared start and end waypoints and reorders the arguments; the fourth
            // argument becomes the cloud's maxScale.
            fun Cloud(scatterTime: Float, offsetA: PointF, offsetB: PointF, scaleAt: Float) =
                Cloud(start, end, scaleAt, offsetA, offsetB, scatterTime)

            clouds = arrayOf(
                Cloud(.65f, PointF(.0f, .0f), PointF(.05f, .2f), .5f),
                Cloud(.52f, PointF(-.13f, -.1f), PointF(-.3f, -.34f), .2f),
                Cloud(.65f, PointF(-.1f, .0f), PointF(-.12f, -.05f), .43f),
                Cloud(.7f, PointF(-.13f, .1f), PointF(.08f, .05f), .29f),
                Cloud(.72f, PointF(.13f, .1f), PointF(.20f, .04f), .29f)
            ).toList()
        }
    }

    /**
     * The draw order sets the layering: later draws are painted over earlier ones.
     */
    override fun onDraw(transitionTime: Float) {
        for (bubble in bubbles) {
            // White full-size layer, then black medium layer, then the colored small layer with
            // the textureDots1 texture. Each compute call overwrites the panel's scratch matrix,
            // so it is passed to setMatrix right after being computed.
            shaderProgram.bindTexture(textureTransparent)
            shaderProgram.setDotColor(Color.WHITE)
            shaderProgram.setColor(Color.WHITE)
            shaderProgram.setMatrix(bubble.computeFullMatrix(matrix, transitionTime))
            mesh.drawInstruction(0)

            shaderProgram.setDotColor(Color.BLACK)
            shaderProgram.setColor(Color.BLACK)
            shaderProgram.setMatrix(bubble.computeMediumMatrix(matrix, transitionTime))
            mesh.drawInstruction(0)

            shaderProgram.bindTexture(textureDots1)
            shaderProgram.setDotColor(Color.BLACK)
            shaderProgram.setColor(bubble.color)
            shaderProgram.setMatrix( bubble.computeSmallMatrix(matrix, transitionTime))
            mesh.drawInstruction(0)
        }

        /* Sparkle */

        shaderProgram.bindTexture(textureBubbleText)
        shaderProgram.setDotColor(Color.BLACK)
        shaderProgram.setColor(0x000000)
        val sparkleMatrix = sparkle.computeMatrix(matrix, transitionTime)
        // Applied after the Spin's scale, so the .03 shift is in the sparkle's local units and
        // grows and shrinks with it.
        Matrix.translateM(sparkleMatrix, 0, .03f, 0f, 0f)
        shaderProgram.setMatrix(sparkleMatrix)
        mesh.drawInstruction(1)

        shaderProgram.setDotColor(Color.WHITE)
        shaderProgram.setColor(0x000000)
        // Recomputing overwrites the same scratch array from the base matrix, dropping the .03
        // shift. The second copy lands unshifted over the black one, which shows only along one
        // side.
        val sparkleMatrix2 = sparkle.computeMatrix(matrix, transitionTime)
        shaderProgram.setMatrix(sparkleMatrix2)
        mesh.drawInstruction(1)

        /* Wow */
        shaderProgram.bindTexture(textureWow)
        shaderProgram.setDotColor(Color.BLACK)
        shaderProgram.setColor(0x000000)
        // The wow texture reuses the sparkle transform, so it pulses and swings with it. The scale
        // is applied first, so the .06 lift becomes .042 in sparkle units.
        val matrixWow = sparkle.computeMatrix(matrix, transitionTime)
        Matrix.scaleM(matrixWow, 0, .7f, .7f, 1f)
        Matrix.translateM(matrixWow, 0, 0f, .06f, 0f)
        shaderProgram.setMatrix(matrixWow)
        mesh.drawInstruction(1)

        /* Clouds */
        shaderProgram.bindTexture(textureTransparent)
        shaderProgram.setDotColor(Color.BLACK)
        shaderProgram.setColor(Color.BLACK)
        // All black borders are drawn before any white fill, so a border never covers a
        // neighbouring cloud's fill where they overlap.
        for (cloud in clouds.filter { it.isActive(transitionTime) }) {
            shaderProgram.setMatrix(cloud.computeBorderMatrix(matrix, transitionTime))
            mesh.drawInstruction(2)
        }
        shaderProgram.setDotColor(Color.WHITE)
        shaderProgram.setColor(Color.WHITE)
        for (cloud in clouds.filter { it.isActive(transitionTime) }) {
            shaderProgram.setMatrix(cloud.computeMatrix(matrix, transitionTime))
            mesh.drawInstruction(2)
        }

    }
}
