/*
 * Draws one confetti transition frame over a bound film texture: a centred shape pair, fifteen
 * black shapes rising on waypoint paths, and thirty particles that each show up only in a short
 * time window. The constructor builds one mesh of five shapes, the trajectories and, from a
 * fixed-seed generator, the particles. onDraw then uploads a color and a matrix for each object
 * and draws one shape of the mesh by its index. Each Trajectory and Particle copies the effect's
 * matrix into its own array before translating and scaling, so the matrix passed in is left
 * unchanged.
 */
package app.media4

import android.graphics.Color
import android.graphics.PointF
import android.opengl.Matrix
import kotlin.random.Random

class ConfettiEffect2(
    textureShader: TexturedShaderProgram,
    private val textureFilm: Int) : Effect<TexturedShaderProgram, QuadVertexDef>(textureShader) {

    override val mesh : MeshBatch<QuadVertexDef>
    private val trajectories : List<Trajectory>
    private val defaultTrajectory : Trajectory
    private val particles : List<Particle>

    init {
        // flat shapes
        val shapeBuilder = MeshBuilder(QuadVertexDef())
        // Shapes are picked later by the position they are added at: 0 rounded rect, 1 circle, 2
        // triangle, 3 zigzag, 4 the 2×2 square over −1..1. onDraw and the particle builders
        // hard-code these numbers, so reordering these calls changes what they draw.
        shapeBuilder.addShape(UvScaledShape(RoundedRectShape(-0.2f, -0.2f, 0.4f, 0.4f, 0.04F, 8)))
        shapeBuilder.addShape(UvScaledShape(CircleShape(PointF(0f, 0f), 0.1f, 16)))
        shapeBuilder.addShape(UvScaledShape(TriangleShape(
            PointF(-0.02f, 0.12f),
            PointF(0f, -0.1f),
            PointF(0.15f, 0f)
        )))
        shapeBuilder.addShape(UvScaledShape(ZigzagShape()))
        shapeBuilder.addShape(UvScaledShape(BoundsRect(-1f, -1f, 2f, 2f)))
        mesh = shapeBuilder.build()

        // Fixed seed, so every instance gets the same particle layout. The builders below take
        // values from it in a set order, so adding or reordering a draw shifts every particle that
        // comes after it.
        val random = Random(100)
        // trajectories
        trajectories = (0 until 15).map { createTrajectory(13F, it) }.toList()
        // Centred path from y −6.5 to 6.5 over the whole transition. Its third waypoint value
        // grows from 1 to 1.6.
        defaultTrajectory = Trajectory(0, 0f, 0, listOf(
            AnimationWaypoint(0.0f, PointF(0F, -6.5f), 1.0F, 0.0F),
            AnimationWaypoint(1.0f, PointF(0F, 6.5f), 1.6F, 0.0F)))

        // particles
        val timeSlots = 30
        val timeStepFraction = 1f / timeSlots
        // A window lasts two slots: timeStep = 2/30 ≈ 0.0667. timeRangeFor pairs indices, so
        // thirty particles share sixteen windows.
        val timeStep = 2f*timeStepFraction
        particles = (1 .. timeSlots).map { createRandomSprite(random, timeStep, it) }.toList()
    }

    /**
     * Trajectory positions are clamped to time 0..1 inside findWaypoint. Particle windows are
     * tested against the raw transitionTime.
     */
    override fun onDraw(transitionTime: Float) {
        shaderProgram.bindTexture(textureFilm)
        shaderProgram.setVignette(false)

        shaderProgram.setColor(defaultTrajectory.getColor())
        shaderProgram.setMatrix(defaultTrajectory.computeMatrix(matrix, transitionTime))

        // The default trajectory draws the full square and then the rounded rectangle, both with
        // the same matrix and color.
        mesh.drawInstruction(4)
        mesh.drawInstruction(0)

        // Every trajectory is created with startTime 0, so for any non-negative time all fifteen
        // are drawn.
        for (trajectory in trajectories.filter { it.hasStarted(transitionTime) }) {
            shaderProgram.setMatrix(trajectory.computeMatrix(matrix, transitionTime))
            shaderProgram.setColor(trajectory.getColor())
            // прямоугольник
            mesh.drawInstruction(0)
        }
        // частицы
        for (particle in particles.filter { it.isAlive(transitionTime) }) {
            shaderProgram.setMatrix(particle.computeMatrix(matrix, transitionTime))
            // цвет
            shaderProgram.setColor(particle.getColor())
            // фигура
            mesh.drawInstruction(particle.getShapeIndex())
        }
    }

    class Trajectory(
        private val index: Int,
        private val startTime : Float,
        private val color : Int,
        private val waypoints : List<AnimationWaypoint>,
    ) {
        /**
         * Output buffer owned by this object and overwritten by every computeMatrix call. A caller
         * must use the result before the next call on the same object.
         */
        private val matrix = FloatArray(16)
        fun getColor() = color
        // Время старта заданной траектории
        fun hasStarted(time: Float) = time >= startTime

        /**
         * copyInto reads matrix.size values, so the given matrix must be at most 16 long. The
         * waypoints must meet findWaypoint's rules or this throws. Only the interpolated position
         * and scale are applied.
         */
        fun computeMatrix(matrix: FloatArray, transitionTime: Float): FloatArray {
            matrix.copyInto(this.matrix, 0, 0, matrix.size)
            val time = transitionTime
            val waypoint = Interpolation.findWaypoint(waypoints, time, SmoothingFlags(true))
            Matrix.translateM(this.matrix, 0, waypoint.pos.x, waypoint.pos.y, 0f)
            Matrix.scaleM(this.matrix, 0, waypoint.scale.x, waypoint.scale.y, 1f)
            return this.matrix

        }
    }

    /**
     * A static piece of confetti: it keeps one place and shape, and appears only while the time is
     * inside its window.
     */
    class Particle(
        private val shapeIndex: Int,
        // При какой доле времени анимации появляется, исчезает частица
        private val timeRange: ClosedRange<Float>,
        private val color: Int,
        // Смещение относительно центра
        private val offsetX: Float,
        private val offsetY : Float,
        // Растяжение исходной фигуры
        private val scaleX: Float,
        private val scaleY: Float,
    ) {
        private val matrix = FloatArray(16)

        fun getColor(): Int = color

        /**
         * The range is closed, so at a shared boundary such as 0.0667 two consecutive windows are
         * alive at once.
         */
        fun isAlive(time: Float) = timeRange.contains(time)

        /**
         * The result is the base matrix times translate(offsetX, offsetY) times scale(scaleX,
         * scaleY). It is the same at every time in the window.
         */
        fun computeMatrix(matrix: FloatArray, transitionTime: Float): FloatArray {
            matrix.copyInto(this.matrix, 0, 0, matrix.size)
            Matrix.translateM(this.matrix, 0, offsetX, offsetY, 0f)
            Matrix.scaleM(this.matrix, 0, scaleX, scaleY, 1f)
            return this.matrix
        }

        fun getShapeIndex(): Int = shapeIndex
    }


    /**
     * timeStep here is the total rise in y at time 1; createTrajectory passes 13. Trajectory i
     * starts at (i/100 − 0.96, −(3 + 0.5i)). For example, i = 0 rises from y −3 to 10 and i = 14
     * from −10 to 3, drifting 0.005 left.
     */
    private fun trajectoryWaypoints(
        timeStep: Float,
        index: Int
    ): List<AnimationWaypoint> {
        val waypoints = mutableListOf<AnimationWaypoint>()
        val offs = 3F + index*0.5f
        val x = index/100.0f - 0.96f
        waypoints.add(AnimationWaypoint(0f, PointF(x, -offs), 1f, 3.3F))
        waypoints.add(AnimationWaypoint(1f, PointF(x - 0.005f, -offs + timeStep), 1f, 3.3F))
        return waypoints
    }

    /**
     * Circle (shape 1) stretched to 0.1 × 0.4. It draws a random color, then an x offset in −1..1,
     * then a y offset in about ±0.56.
     */
    private fun createLinearSprite(
        timeStep: Float, random: Random,
        timeIndex: Int
    ): Particle {
        return Particle(
            1, timeRange = timeRangeFor(timeStep, timeIndex),
            randomColor(random),
            randomOffset(random),
            randomVelocity(random), 0.1f,
            0.4f)
    }

    /**
     * selector is drawn for every index, including 1–3, which always get a linear sprite.
     * Otherwise: below 0.25 linear, below 0.5 fading, below 0.7 slow, and the remaining 30 %
     * still.
     */
    private fun createRandomSprite(
        random: Random,
        timeStep: Float,
        timeIndex: Int
    ): Particle {
        val selector = random.nextFloat()
        return when {
            timeIndex < 4 -> createLinearSprite(timeStep, random, timeIndex)
            selector < 0.25f -> createLinearSprite(timeStep, random, timeIndex)
            selector < 0.5f -> createFadingSprite(timeStep, random, timeIndex)
            selector < 0.7f -> createSlowSprite(timeStep, random, timeIndex)
            selector < 0.8f -> createStillSprite(timeStep, random, timeIndex)
            else -> createStillSprite(timeStep, random, timeIndex)
        }
    }

    /**
     * Same draws as the linear sprite, but the circle is stretched the other way, 0.4 × 0.1.
     */
    private fun createFadingSprite(
        timeStep: Float, random: Random,
        timeIndex: Int
    ) : Particle {
        return Particle(
            1,
            timeRange = timeRangeFor(timeStep, timeIndex),
            randomColor(random),
            randomOffset(random),
            randomVelocity(random),
            0.4f,
            0.1f
        )
    }

    private fun createTrajectory(
        timeStep: Float,
        index: Int
    ): Trajectory {
        return Trajectory(index,0f,
            Color.BLACK,
            trajectoryWaypoints(timeStep, index))
    }

    /**
     * Triangle (shape 2) with the linear sprite's 0.1 × 0.4 stretch.
     */
    private fun createSlowSprite(
        timeStep: Float,
        random: Random,
        timeIndex: Int
    ): Particle {
        return Particle(
            2,
            timeRange = timeRangeFor(timeStep, timeIndex),
            randomColor(random),
            randomOffset(random),
            randomVelocity(random),
            0.1f,
            0.4f
        )
    }

    /**
     * Integer division pairs indices. With timeStep 2/30, index 1 gets 0..0.0667, indices 2 and 3
     * get 0.0667..0.1333, and index 30 gets 1.0..1.0667. That last window is reached only when the
     * time is at least 1.0.
     */
    private fun timeRangeFor(
        timeStep: Float,
        timeIndex: Int
    ): ClosedFloatingPointRange<Float> {
        val start = timeStep * (timeIndex / 2)
        val end = timeStep * (1 + (timeIndex / 2))
        return start..end
    }

    /**
     * Zigzag (shape 3) at natural size with a fixed color. It draws no color value, so it consumes
     * one fewer random number than the other builders.
     */
    private fun createStillSprite(
        timeStep: Float,
        random: Random,
        timeIndex: Int
    ): Particle {
        return Particle(
            3,
            timeRange = timeRangeFor(timeStep, timeIndex),
            -0x55555556,
            randomOffset(random),
            randomVelocity(random),
            1f,
            1f
        )
    }

    private fun randomOffset(random: Random): Float = 2 * random.nextFloat() - 1f

    /**
     * Maps a uniform value in [0, 1) to [−0.5625, 0.5625). The builders pass the result as
     * offsetY.
     */
    private fun randomVelocity(
        random: Random
    ): Float {
        val velocity = 18f * random.nextFloat() / 16f - 9f / 16f
        return velocity
    }

    /**
     * Even chance of gray or black.
     */
    private fun randomColor(random: Random) = if (random.nextBoolean()) Color.GRAY else Color.BLACK
}
