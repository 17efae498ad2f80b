/*
 * Animates five layered quad shapes that pop in, wobble and shrink away, while four stars flash
 * briefly over them. init builds one mesh of four shapes and fixes each sprite's keyframes. onDraw
 * then asks each sprite, for time t, for a matrix and draws the mesh instruction at the sprite's
 * index. Each comic sprite is drawn three times at shrinking scales, then each star twice. Every
 * sprite owns one scratch matrix that each of its getters overwrites, so a result must be used
 * before the next call on that sprite.
 */
package app.media4

import android.graphics.PointF

class ComicEffect(comicShader: ConfettiProgram, private val transparentTexture: Int, private val starTexture: Int)
    : Effect<ConfettiProgram, QuadVertexDef>(comicShader) {

    override val mesh: MeshBatch<QuadVertexDef>;

    /**
     * Keyframed shape drawn in three layers; width and height set its base half-sizes, and index
     * is passed to drawInstruction.
     */
    class ComicSprite(val index: Int, private val width: Float, private val height: Float, val color: Int, private val animation: List<AnimationWaypoint>) {
        private val matrix: FloatArray = FloatArray(16)

        /**
         * Result = vpMatrix · T(pos) · S(waypoint scale × scale) · Rz(rotation), so a vertex is
         * rotated, then scaled, then moved. It writes into the sprite's one array and returns it,
         * so this replaces whatever an earlier getter call returned.
         */
        private fun computeMatrix(vpMatrix: FloatArray, t: Float, scale: PointF): FloatArray {
            // Copying first resets the scratch array; the transforms below multiply onto its
            // contents, so without it they would pile up across calls.
            vpMatrix.copyInto(matrix, 0, 0, matrix.size)

            val wp = Interpolation.findWaypoint(animation, t, SmoothingFlags(true))
            val scl = wp.scale

            android.opengl.Matrix.translateM(matrix, 0, wp.pos.x, wp.pos.y, 0f)
            android.opengl.Matrix.scaleM(matrix, 0, scl.x * scale.x, scl.y * scale.y, 1f)
            // Skipping a zero angle only saves a multiply; the result is the same.
            if (wp.rotation != 0f) {
                android.opengl.Matrix.rotateM(matrix, 0, wp.rotation, 0f, 0f, 1f)
            }
            return matrix
        }

        /**
         * With width 1: (1 − 0.05) / 2 = 0.475 per axis, just under the 0.5 of the center layer,
         * so a 0.025 band of that layer stays outside it before waypoint scaling.
         */
        private val glow1Scale = PointF(((width - 0.05f) / 2f), (height - 0.05f) / 2f)
        /**
         * Smallest layer: (1 − 0.06) / 2 = 0.47 for width 1, 0.005 inside the outer layer; its
         * PointF is built anew on every call.
         */
        fun getInnerMatrix(vpMatrix: FloatArray, t: Float): FloatArray
                = computeMatrix(vpMatrix, t, PointF(((width - 0.05f - 0.01f) / 2f), (height - 0.05f - 0.01f) / 2f))

        fun getOuterMatrix(vpMatrix: FloatArray, t: Float): FloatArray
                = computeMatrix(vpMatrix, t, glow1Scale)

        /**
         * Largest layer: half of width and height, 0.5 per axis for every sprite below.
         */
        private val centerScale = PointF(width / 2f, height / 2f)
        fun getCenterMatrix(vpMatrix: FloatArray, t: Float): FloatArray
                = computeMatrix(vpMatrix, t, centerScale)

        val objectIndex
            get() = index
    }

    /**
     * Keyframed star drawn in two layers, scaled by 1 and by 1.02 times the waypoint scale,
     * uniformly on both axes.
     */
    class StarSprite(val index: Int, private val animation: List<AnimationWaypoint>) {
        private val matrix: FloatArray = FloatArray(16)

        private fun computeMatrix(vpMatrix: FloatArray, t: Float, scale: Float): FloatArray {
            vpMatrix.copyInto(matrix, 0, 0, matrix.size)

            val wp = Interpolation.findWaypoint(animation, t, SmoothingFlags(true))
            val scl = wp.scale

            android.opengl.Matrix.translateM(matrix, 0, wp.pos.x, wp.pos.y, 0f)
            android.opengl.Matrix.scaleM(matrix, 0, scl.x * scale, scl.y * scale, 1f)
            if (wp.rotation != 0f) {
                android.opengl.Matrix.rotateM(matrix, 0, wp.rotation, 0f, 0f, 1f)
            }
            return matrix
        }

        fun getScaledMatrix(vpMatrix: FloatArray, t: Float): FloatArray
                = computeMatrix(vpMatrix, t, 1.02f)

        fun getMatrix(vpMatrix: FloatArray, t: Float): FloatArray
                = computeMatrix(vpMatrix, t, 1f)

        val objectIndex
            get() = index
    }

    private val comicSprites: List<ComicSprite>
    private val starSprites: List<StarSprite>

    /**
     * The result stays at p1 with rotation r1 throughout; only the scale moves. It is 0 until t1,
     * s1 at t1 + e1/4, 0 again at t1 + e1, and 0 until 1. E.g. t1 0.13, e1 0.16 peaks at 0.8 at
     * 0.17 and is gone at 0.29. Times stay ascending while t1 ≥ 0 and t1 + e1 ≤ 1.
     */
    private fun makeKeys(t1: Float, p1: PointF, s1: Float, r1: Float, e1: Float): List<AnimationWaypoint> {
        val result = mutableListOf<AnimationWaypoint>(
                AnimationWaypoint(0.0f, p1, 0f, r1),
                AnimationWaypoint(t1, p1, 0f, r1),
                AnimationWaypoint(t1 + e1 / 4.0f, p1, s1, r1),
                AnimationWaypoint(t1 + e1, p1, 0f, r1),
                AnimationWaypoint(1.0f, p1, 0f, r1))
        return result
    }

    init {
        // Four shapes go into one mesh: three QuadVertexSource shapes of eight coordinates each,
        // then one RotatedRectShape.
        val builder = MeshBuilder(QuadVertexDef())

        builder.addShape(
                UvScaledShape(QuadVertexSource(
                -1.09f,                 -0.32f,
                0.87f,                  -0.74f,
                1.07f,                  0.25f,
                -0.85f,                       0.8f)))

        builder.addShape(
                UvScaledShape(QuadVertexSource(
                -1.09f,                 -0.72f,
                0.87f,                  -0.74f,
                1.07f,                  0.65f,
                -0.85f,                       0.7f)))

        builder.addShape(
                UvScaledShape(QuadVertexSource(
                -1.09f,                 -0.56f,
                1.09f,                  -0.56f,
                0.94f,                  0.56f,
                -0.89f,                       0.56f)))

        builder.addShape(RotatedRectShape(-0.5f, -0.5f, 1f, 1f, 0f))
        mesh = builder.build()

        val ANGLE =  -46f

        // Every sprite follows one pattern. It rests hidden at scale 0, pops to an overshoot of
        // 1.2–1.9, dips, and settles a little larger. By 0.8 it shrinks back to 0 while sliding to
        // its start. Starts are staggered at 0, 0.05, 0.23, 0.29 and 0.29. E.g. the first goes
        // from (-1.5, -0.5) to (-0.6, -0.23) by 0.15 at scale 1.3, is 0.9 at 0.25 and 1.2 at 0.35.
        comicSprites = listOf(
                ComicSprite(2, 1f, 1f, 0xFFFF4422.toInt() , listOf(
                        AnimationWaypoint(0f, PointF(-1.5f, -0.5f), 0.0f, 0f),
                        AnimationWaypoint(0.0f, PointF(-1.5f, -0.5f), 0.0f, 0f),
                        AnimationWaypoint(0.15f, PointF(-0.6f, -0.23f), 1.3f, 0f),
                        AnimationWaypoint(0.25f, PointF(-0.6f, -0.3f), 0.9f, 0f),
                        AnimationWaypoint(0.35f, PointF(-0.6f, -0.25f), 1.2f, 0f),
                        AnimationWaypoint(0.8f, PointF(-1.5f, -0.5f), 0.0f, 0f),
                        AnimationWaypoint(1.0f, PointF(-1.5f, -0.5f), 0.0f, 0f)
                )),
                ComicSprite(2,1f, 1f, 0xFFFF4422.toInt(), listOf(
                        AnimationWaypoint(0f, PointF(1.5f, 0.55f), 0.0f, 0f),
                        AnimationWaypoint(0.05f, PointF(1.5f, 0.55f), 0.0f, 0f),
                        AnimationWaypoint(0.16f, PointF(0.5f, 0.21f), 1.3f, 0f),
                        AnimationWaypoint(0.27f, PointF(0.5f, 0.3f), 0.9f, 0f),
                        AnimationWaypoint(0.38f, PointF(0.5f, 0.22f), 1.2f, 0f),
                        AnimationWaypoint(0.8f, PointF(1.5f, 0.55f), 0.0f, 0f),
                        AnimationWaypoint(1.0f, PointF(1.5f, 0.55f), 0.0f, 0f)
                )),
                ComicSprite(1,1f, 1f, 0xFFFFFF22.toInt(), listOf(
                        AnimationWaypoint(0f, PointF(0.3f, -0.6f), 0.0f, ANGLE),
                        AnimationWaypoint(0.23f, PointF(0.3f, -0.6f), 0.0f, ANGLE),
                        AnimationWaypoint(0.34f, PointF(0.3f, -0.46f), 1.2f, ANGLE),
                        AnimationWaypoint(0.4f, PointF(0.3f, -0.46f), 1.0f, ANGLE),
                        AnimationWaypoint(0.5f, PointF(0.3f, -0.46f), 1.1f, ANGLE),
                        AnimationWaypoint(0.8f, PointF(0.3f, -0.6f), 0.0f, ANGLE),
                        AnimationWaypoint(1.0f, PointF(0.3f, -0.6f), 0.0f, ANGLE)
                )),
                ComicSprite(1,1f, 1f, 0xFFFFFF22.toInt(), listOf(
                        AnimationWaypoint(0f, PointF(-0.82f, 0.6f), 0.0f, -34f),
                        AnimationWaypoint(0.29f, PointF(-0.82f, 0.6f), 0.0f, -34f),
                        AnimationWaypoint(0.39f, PointF(-0.82f, 0.47f), 1.7f, -34f),
                        AnimationWaypoint(0.5f, PointF(-0.82f, 0.47f), 1.3f, -34f),
                        AnimationWaypoint(0.55f, PointF(-0.82f, 0.47f), 1.5f, -34f),
                        AnimationWaypoint(0.8f, PointF(-0.82f, 0.6f), 0.0f, -34f),
                        AnimationWaypoint(1.0f, PointF(-0.82f, 0.6f), 0.0f, -34f)
                )),
                ComicSprite(0,1f, 1f, 0xFF2299FF.toInt(),listOf(
                        AnimationWaypoint(0f, PointF(1.0f, -0.2f), 0.0f, 0f),
                        AnimationWaypoint(0.29f, PointF(1.0f, -0.2f), 0.0f, 0f),
                        AnimationWaypoint(0.39f, PointF(0.95f, -0.2f), 1.9f, 0f),
                        AnimationWaypoint(0.48f, PointF(0.95f, -0.2f), 1.4f, 0f),
                        AnimationWaypoint(0.58f, PointF(0.95f, -0.2f), 1.6f, 0f),
                        AnimationWaypoint(0.8f, PointF(1f, -0.2f), 0.0f, 0f),
                        AnimationWaypoint(1f, PointF(1f, -0.2f), 0.0f, 0f)
                        ))
        )

        // All four stars pass index 3; the last flashes longest, peaking at 1.3 at 0.4725 and gone
        // by 0.69.
        starSprites = listOf(
                StarSprite(3, makeKeys(0.13f, PointF(-0.08f, -0.06f), 0.8f, 10f, 0.16f)),
                StarSprite(3, makeKeys(0.3f, PointF(-0.38f, -0.35f), 0.5f, -1f,  0.16f)),
                StarSprite(3, makeKeys(0.31f, PointF(0.19f, 0.13f), 0.6f, -8.0f,  0.16f)),
                StarSprite(3, makeKeys(0.4f, PointF(-0.1f, 0.04f), 1.3f, 0.0f,  0.29f))
                )
    }

    /**
     * The inherited matrix is the base handed to every getter; each result goes to setMatrix
     * before the same sprite's next getter call, as the shared scratch array requires.
     */
    override fun onDraw(t: Float) {
        comicSprites.forEach { it ->
            shaderProgram.bindTexture(transparentTexture)
            run {
                shaderProgram.setDotColor(android.graphics.Color.WHITE)
                shaderProgram.setColor(android.graphics.Color.WHITE)
                shaderProgram.setMatrix(it.getCenterMatrix(matrix, t))
                mesh.drawInstruction(it.objectIndex)
            }
            run {
                shaderProgram.setDotColor(-0x1000000)
                shaderProgram.setColor(-0x1000000)
                shaderProgram.setMatrix(it.getOuterMatrix(matrix, t))
                mesh.drawInstruction(it.objectIndex)
            }

            run {
                shaderProgram.bindTexture(transparentTexture)
                shaderProgram.setDotColor(it.color)
                shaderProgram.setColor(it.color)
                shaderProgram.setMatrix(it.getInnerMatrix(matrix, t))
                mesh.drawInstruction(it.objectIndex)
            }
        }
        starSprites.forEach { it ->

            shaderProgram.bindTexture(starTexture)
            run {
                shaderProgram.setDotColor(android.graphics.Color.BLACK)
                shaderProgram.setColor(0)
                shaderProgram.setMatrix(it.getMatrix(matrix, t))
                mesh.drawInstruction(it.objectIndex)
            }
            run {
                shaderProgram.bindTexture(starTexture)
                shaderProgram.setDotColor(android.graphics.Color.WHITE)
                shaderProgram.setColor(0)
                shaderProgram.setMatrix(it.getScaledMatrix(matrix, t))
                mesh.drawInstruction(it.objectIndex)
            }
        }
    }
}
