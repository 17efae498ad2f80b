/*
 * Draws a comic-style transition with OpenGL stencil masking. A transparent rounded-rect cutout
 * marks the stencil, and a dotted, rotating, oversized rect is drawn only outside it. Circle
 * bubble layers then carve and fill their own stencil regions, and a star shape is finally drawn
 * twice with the stencil test off. Each part gets its transform by interpolating its waypoint list
 * at the transition time on top of the effect's base matrix. The order of stencil writes and reads
 * in onDraw decides what shows, so steps cannot be reordered freely.
 */
package app.media4

import android.graphics.Color
import android.graphics.PointF
import android.opengl.GLES20.*
import android.opengl.Matrix.*

class ComicTransition(
    comicShader: ConfettiProgram,
    private val dotsTextureId: Int,
    private val transparentTextureId: Int,
    private val starTextureId: Int
) : Effect<ConfettiProgram, QuadVertexDef>(comicShader) {

    // Draw-instruction indices follow addShape order: 0 is the rounded rect, 1 the oversized
    // screen rect, 2 the unit circle and 3 the rotated rect.
    override val mesh: MeshBatch<QuadVertexDef>

    // Animators for the cutout (shape 0), the dotted background (shape 1) and the star (shape 3).
    // onDraw sets the colors itself.
    private val transparentBand: ColorLayer
    private val whiteBand: ColorLayer
    private val rotatingBand: ColorLayer

    // The nine bubble layers; each is drawn only while its isActive window covers the current
    // time.
    private val layers: List<Layer>

    init {
        val builder = MeshBuilder(QuadVertexDef())
                .addShape(UvScaledShape(RoundedRectShape(-1f, -9f / 16f, 2f, 9f / 8f, 0.15f, 8)))
                .addShape(UvScaledShape(BoundsRect(-1.2f, -1.2f, 2.4f, 2.4f, 0f), 0f, 10f)) // Whole screen
                .addShape(UvScaledShape(CircleShape(PointF(0f, 0f), 1f, 24)))
                .addShape(RotatedRectShape(-1f, -1f, 2f, 2f, 0f, 0f, 1f))

        mesh = builder.build()

        // Keeps the dotted rect at full size and turns it steadily from 0 to -100 degrees over the
        // whole transition.
        val whiteAnimation = listOf(
                AnimationWaypoint(0f, PointF(0f, 0f), PointF(1f, 1f), 0f),
                AnimationWaypoint(1f, PointF(0f, 0f), PointF(1f, 1f), -100f))
        // Cutout scale: shrinks from 1.2 to 0.8 by time 0.2 and grows to 0.9 by 0.4. It collapses
        // vertically to zero height at 0.5, reopens by 0.6 and returns to 1.2 at the end.
        val transparentAnimation = listOf(
                AnimationWaypoint(0f, PointF(0f, 0f), PointF(1.2f, 1.2f), 0f),
                AnimationWaypoint(0.2f, PointF(0f, 0f), PointF(0.8f, 0.8f), 0f),
                AnimationWaypoint(0.4f, PointF(0f, 0f), PointF(0.9f, 0.9f), 0f),
                AnimationWaypoint(0.5f, PointF(0f, 0f), PointF(0.9f, 0.0f), 0f),
                AnimationWaypoint(0.6f, PointF(0f, 0f), PointF(0.9f, 0.9f), 0f),
                AnimationWaypoint(1f, PointF(0f, 0f), PointF(1.2f, 1.2f), 0f))
        // Uses the single-scale constructor. The star stays at (-0.5, 0.38) with zero scale except
        // between 0.15 and 0.4, when it pops up to 0.45 at 0.27.
        val rotatingAnimation = listOf(
                AnimationWaypoint(0f, PointF(-0.5f, 0.38f), 0f, 0f),
                AnimationWaypoint(0.15f, PointF(-0.5f, 0.38f), 0f, 0f),
                AnimationWaypoint(0.27f, PointF(-0.5f, 0.38f), 0.45f, 0f),
                AnimationWaypoint(0.4f, PointF(-0.5f, 0.38f), 0f, 0f),
                AnimationWaypoint(1f, PointF(-0.5f, 0.38f), 0f, 0f))

        transparentBand = ColorLayer(0, 0f, Color.TRANSPARENT, transparentAnimation)
        whiteBand = ColorLayer(1, 0f, Color.WHITE, whiteAnimation)
        rotatingBand = ColorLayer(2, 0f, Color.WHITE, rotatingAnimation)

        // Each call gives a layer's base position, a step offset, an initial scale and a scale
        // range, all turned into waypoints by createLayer.
        layers = listOf(
                createLayer(0, 0.02f, PointF(-0.08f, 0f), PointF(0.1f, -0.1f), 0.08f, 0.05f..0.15f),
                createLayer(1, 0.03f, PointF(0.12f, -0.1f), PointF(-0.1f, 0.1f), 0.08f, 0.05f..0.15f),
                createLayer(2, 0.024f, PointF(-0.18f, -0.17f), PointF(0.03f, 0.0f), 0.06f, 0.06f..0.13f),
                createLayer(3, 0.024f, PointF(0.22f, 0.03f), PointF(-0.02f, -0.02f), 0.06f, 0.06f..0.13f),
                createLayer(4, 0.026f, PointF(0.05f, -0.03f), PointF(0.0f, -0.15f), 0.01f, 0.04f..0.09f),
                createLayer(5, 0.028f, PointF(0.05f, 0.1f), PointF(-0.0f, -0.17f), 0.06f, 0.06f..0.13f),
                createLayer(6, 0.020f, PointF(0.0f, -0.15f), PointF(0.01f, 0.04f), 0.03f, 0.03f..0.15f),
                createLayer(7, 0.035f, PointF(0.17f, -0.02f), PointF(0f, -0.08f), 0.007f, 0.02f..0.05f),
                createLayer(8, 0.040f, PointF(-0.21f, -0.02f), PointF(0f, -0.10f), 0.005f, 0.02f..0.05f))
    }

    // Draws one bubble in two passes, an offset black shadow and then a white foreground. Each
    // pass first writes a fresh stencil ref with a transparent shape and then draws only outside
    // it.
    class Layer(
            private val index: Int,
            private val delay: Float,
            private val drawIndex: Int,
            private val transparentAnimation: List<AnimationWaypoint>,
            private val whiteAnimation: List<AnimationWaypoint>
    ) {
        /**
         * Scratch matrix that computeMatrix overwrites and returns, so each result must be handed
         * to the shader before the next call.
         */
        private val matrix = FloatArray(16)

        /**
         * Lets fragments pass only where the stencil differs from ref, and freezes the stencil by
         * masking all writes.
         */
        private fun setStencilRead(stencilRef: Int) {
            glStencilFunc(GL_NOTEQUAL, stencilRef, 0xff)
            glStencilMask(0)
        }

        /**
         * Writes ref into the stencil wherever the shape covers, using the transparent color so
         * that the pass only marks the stencil.
         */
        private fun applyStencilWrite(stencilRef: Int, shaderProgram: ConfettiProgram) {
            glStencilOp(GL_KEEP, GL_KEEP, GL_REPLACE)
            glStencilFunc(GL_ALWAYS, stencilRef, 0xff)
            glStencilMask(0xff)
            shaderProgram.setColor(Color.TRANSPARENT)
        }

        /**
         * Copies the base matrix and then appends translate, scale and optional rotation. Because
         * each Matrix call multiplies on the right, a vertex is rotated first, then scaled, then
         * moved.
         */
        private fun computeMatrix(
                matrix: FloatArray,
                transitionTime: Float,
                animation: List<AnimationWaypoint>,
                offset: PointF = PointF(0f, 0f)
        ): FloatArray {
            // The copy keeps the caller's base matrix unchanged, since onDraw passes the same
            // array to every layer.
            System.arraycopy(matrix, 0, this.matrix, 0, matrix.size)
            val interpolated = Interpolation.findWaypoint(
                    animation,
                    transitionTime, SmoothingFlags(true))
            translateM(this.matrix, 0, interpolated.pos.x + offset.x, interpolated.pos.y + offset.y, 0f)
            scaleM(this.matrix, 0, interpolated.scale.x, interpolated.scale.y, 1f)
            if (interpolated.rotation != 0f) {
                rotateM(this.matrix, 0, interpolated.rotation, 0f, 0f, 1f)
            }
            return this.matrix
        }

        fun draw(
                shaderProgram: ConfettiProgram,
                vertexBufferObject: MeshBatch<QuadVertexDef>,
                matrix: FloatArray,
                transitionTime: Float
        ) {
            // Refs 2+2·index and 3+2·index keep each layer apart from the cutout's ref 1 and from
            // other layers; for example, layer 3 uses 8 and 9.
            val nextStencil = 2 + index * 2
            // The shadow pass is shifted by (0.01, -0.05) and drawn black.
            val offset = PointF(0.01f, -0.05f)
            // Transparent, background
            applyStencilWrite(nextStencil, shaderProgram)
            shaderProgram.setMatrix(computeMatrix(matrix, transitionTime, transparentAnimation, offset))
            vertexBufferObject.drawInstruction(drawIndex)
            // White, background
            setStencilRead(nextStencil)
            shaderProgram.setMatrix(computeMatrix(matrix, transitionTime, whiteAnimation, offset))
            shaderProgram.setColor(Color.BLACK)
            vertexBufferObject.drawInstruction(drawIndex)

            // The foreground repeats both steps without the offset, using its own ref so that the
            // shadow's stencil marks do not mask it.
            val otherStencil = nextStencil + 1
            // Transparent, foreground
            applyStencilWrite(otherStencil, shaderProgram)
            shaderProgram.setMatrix(computeMatrix(matrix, transitionTime, transparentAnimation))
            vertexBufferObject.drawInstruction(drawIndex)
            // White, foreground
            setStencilRead(otherStencil)
            shaderProgram.setMatrix(computeMatrix(matrix, transitionTime, whiteAnimation))
            shaderProgram.setColor(Color.WHITE)
            vertexBufferObject.drawInstruction(drawIndex)
        }

        /**
         * A layer is live from its delay up to 0.4; for example, layer 0 with delay 0.02 draws for
         * times in [0.02, 0.4).
         */
        fun isActive(time: Float): Boolean {
            return time >= delay && time < 0.4f
        }
    }

    // Unlike Layer, it applies rotation before translate and scale, so the translation happens in
    // the rotated frame.
    class ColorLayer(
            private val index: Int,
            private val startTime: Float,
            private val color: Int,
            private val animation: List<AnimationWaypoint>
    ) {
        private val matrix = FloatArray(16)

        /**
         * Returns the same scratch array on each call. onDraw scales the star's first result and
         * sends it to the shader before the second call overwrites it.
         */
        fun computeMatrix(matrix: FloatArray, transitionTime: Float): FloatArray {
            System.arraycopy(matrix, 0, this.matrix, 0, matrix.size)
            val interpolated = Interpolation.findWaypoint(animation,
                    transitionTime, SmoothingFlags(true))
            if (interpolated.rotation != 0f) {
                rotateM(this.matrix, 0, interpolated.rotation, 0f, 0f, 1f)
            }
            translateM(this.matrix, 0, interpolated.pos.x, interpolated.pos.y, 0f)
            scaleM(this.matrix, 0, interpolated.scale.x, interpolated.scale.y, 1f)
            return this.matrix
        }
    }

    override fun onDraw(transitionTime: Float) {
        // Set up stencil
        glEnable(GL_STENCIL_TEST)
        // REPLACE on depth-and-stencil pass writes the ref value into every drawn fragment.
        glStencilOp(GL_KEEP, GL_KEEP, GL_REPLACE)
        // Clears the stencil to 0 so refs from the previous frame do not mask this one.
        glClear(GL_STENCIL_BUFFER_BIT)
        glStencilFunc(GL_ALWAYS, 1, 0xff)
        glStencilMask(0xff)

        // Draw
        shaderProgram.bindTexture(transparentTextureId)
        shaderProgram.setColor(Color.TRANSPARENT)
        shaderProgram.setDotColor(Color.TRANSPARENT)

        shaderProgram.setMatrix(transparentBand.computeMatrix(matrix, transitionTime))
        // The cutout writes 1 wherever the rounded rect covers.
        mesh.drawInstruction(0)

        // From here the dotted rect draws only where the stencil is not 1, which is outside the
        // cutout, and the stencil stays unchanged.
        glStencilFunc(GL_NOTEQUAL, 1, 0xff)
        glStencilMask(0)

        shaderProgram.bindTexture(dotsTextureId)
        shaderProgram.setColor(Color.WHITE)
        shaderProgram.setDotColor(Color.BLACK)

        shaderProgram.setMatrix(whiteBand.computeMatrix(matrix, transitionTime))
        mesh.drawInstruction(1)

        shaderProgram.bindTexture(transparentTextureId)
        shaderProgram.setDotColor(Color.TRANSPARENT)

        // Each active layer sets its own stencil function and mask while it draws.
        layers.filter { it.isActive(transitionTime) }.forEach {
            it.draw(shaderProgram, mesh, matrix, transitionTime)
        }

        // Layers leave the write mask at 0. glClear on the stencil buffer honours that mask, so it
        // is reset here before the next frame's clear.
        glStencilMask(0xff)
        glStencilFunc(GL_ALWAYS, 1, 0xff)

        glDisable(GL_STENCIL_TEST)

        shaderProgram.bindTexture(starTextureId)
        shaderProgram.setColor(Color.TRANSPARENT)
        shaderProgram.setDotColor(Color.BLACK)

        val rotatingMatrix = rotatingBand.computeMatrix(matrix, transitionTime)
        // A 3% larger copy is drawn first with black dots as an outline, and then the normal-size
        // star is drawn over it with white dots.
        scaleM(rotatingMatrix, 0, 1.03f, 1.03f, 1.03f)
        shaderProgram.setMatrix(rotatingMatrix)
        mesh.drawInstruction(3)

        shaderProgram.setDotColor(Color.WHITE)
        shaderProgram.setMatrix(rotatingBand.computeMatrix(matrix, transitionTime))
        mesh.drawInstruction(3)
    }

    // Scales the base position by 0.85 and shifts it by layerOffset; for example, layer 0's
    // (-0.08, 0) becomes (0.262, -0.18).
    private fun createLayer(
            index: Int,
            delay: Float,
            basePosition: PointF,
            stepOffset: PointF,
            scale: Float,
            range: ClosedFloatingPointRange<Float>
    ): Layer {
        val layerOffset = PointF(0.33f, -0.18f)
        val basePos = PointF(basePosition.x * 0.85f + layerOffset.x, basePosition.y * 0.85f + layerOffset.y)

        // Holds range.start until the delay, then grows to range.endInclusive by time 0.2 and
        // stays there.
        val transparentAnimation = listOf(
                AnimationWaypoint(0f, basePos, range.start, 0f),
                AnimationWaypoint(delay, basePos, range.start, 0f),
                AnimationWaypoint(0.2f, basePos, range.endInclusive, 0f),
                AnimationWaypoint(1f, basePos, range.endInclusive, 0f))
        val finalPosition = PointF(basePos.x + stepOffset.x, basePos.y + stepOffset.y)
        // Starts at base + stepOffset with the given scale and settles at the base position and
        // final size by time 0.2, so the two lists match from then on; for example, layer 0 starts
        // at (0.362, -0.28) with scale 0.08.
        val whiteAnimation = listOf(
                AnimationWaypoint(0f, finalPosition, scale, 0f),
                AnimationWaypoint(delay, finalPosition, scale, 0f),
                AnimationWaypoint(0.2f, basePos, range.endInclusive, 0f),
                AnimationWaypoint(1f, basePos, range.endInclusive, 0f))
        // drawIndex 2 selects the circle shape.
        return Layer(index, delay, 2, whiteAnimation, transparentAnimation)
    }
}
