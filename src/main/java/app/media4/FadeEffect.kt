/*
 * Draws a black vignette quad whose strength depends on how far the transition is from its
 * midpoint. Short-lived film-textured sprites are then drawn on top of it. The mesh holds two
 * shapes: instruction 0 is the vignette rectangle and instruction 1 is the zigzag motif that every
 * sprite reuses. Sprites are created once with a fixed random seed, so their positions repeat on
 * every run.
 */
package app.media4

import android.opengl.Matrix
import kotlin.math.abs
import kotlin.random.Random

class FadeEffect(
    colorOrTextureShader: TexturedShaderProgram,
    private val textureFilm: Int,
) : Effect<TexturedShaderProgram, QuadVertexDef>(colorOrTextureShader)
{
    private val sprites: List<Sprite>

    override val mesh: MeshBatch<QuadVertexDef>

    /**
     * A sprite is drawn only inside its time range. Its transform ignores time, so it does not
     * move while visible.
     */
    class Sprite(
        val drawInstructionIndex: Int,
        private val timeRange: ClosedRange<Float>,
        val color: Int,
        private val x: Float,
        private val y: Float,
        private val scaleX: Float,
        private val scaleY: Float
    )
    {
        private val matrix = FloatArray(16)
        fun isActive(time: Float) = time in timeRange

        fun transform(matrix: FloatArray, transitionTime: Float): FloatArray
        {
            matrix.copyInto(this.matrix, 0, 0, matrix.size)

            Matrix.translateM(this.matrix, 0, x, y, 0f)
            Matrix.scaleM(this.matrix, 0, scaleX, scaleY, 1f)

            return this.matrix
        }
    }

    companion object
    {
        private fun randomSigned(random: Random) = (random.nextFloat() * 2f) - 1f

        // Consecutive indexes share a window of width f. With f = 0.08, i = 1 gives 0..0.08, i = 2
        // and 3 give 0.08..0.16, and i = 25 gives 0.96..1.04.
        private fun timeRange(f: Float, i: Int): ClosedFloatingPointRange<Float>
        {
            val j = i / 2
            return (f * j)..(f * (j + 1))
        }

        // x falls in [-1, 1) and y in [-0.4, 0.4). Every sprite draws mesh instruction 1.
        private fun createSprite(f: Float, random: Random, i: Int) = Sprite(
            drawInstructionIndex = 1,
            timeRange = timeRange(f, i),
            color = -0x55555556,
            x = randomSigned(random),
            y = ((random.nextFloat() * 2f) - 1f) * 0.4f,
            scaleX = 1f,
            scaleY = 1f,
        )
    }

    init
    {
        mesh = MeshBuilder(QuadVertexDef()).also { builder ->
            // Vignette filter
            builder.addShape(RotatedRectShape(-1f, -.57f, 2f, 2f * .57f, 0f))

            val motif = UvScaledShape(ZigzagShape())

            builder.addShape(motif)
        }.build()

        // Sprites
        val random = Random(100)
        // Each window is two periods long, 0.08 of the transition.
        val period = (1f / 25)

        sprites = (1 .. 25).map { i ->
            val old = createSprite(
                f = period * 2,
                random = random,
                i = i)

            old
        }
    }

    override fun onDraw(transitionTime: Float)
    {
        // Cubic ramp around the midpoint of the transition, flattened above 0.5
        val effectTime = (abs(.5f - transitionTime) * 10f).let { it * it * it }.let { if (it > .5f) (it - .5f) / 10f + .5f else it }
        shaderProgram.setVignette(true, effectTime)
        shaderProgram.setMatrix(matrix)
        shaderProgram.setColor(0xFF000000.toInt())
        mesh.drawInstruction(0)

        // The texture is bound only after the vignette draw, and the vignette is switched off for
        // the sprites.
        shaderProgram.bindTexture(textureFilm)
        shaderProgram.setVignette(false)

        // Randomized spawning
        sprites.filter { it.isActive(transitionTime) }.forEach { sprite ->
            val matrix = sprite.transform(matrix, transitionTime)
            shaderProgram.setMatrix(matrix)
            shaderProgram.setColor(sprite.color)

            mesh.drawInstruction(sprite.drawInstructionIndex)
        }
    }
}
