/*
 * Renders one transition effect per call, chosen from three: a particle pass, a balloon transition
 * and a confetti segment. The balloon and confetti effects share one shader program, each with its
 * own texture loaded at construction. Each frame turns playback time into progress and hands it,
 * together with the viewport, to the selected effect.
 */
package app.media4

import android.content.Context
import android.opengl.GLES20
import com.altarel.IMP.realtimes.gles.EglVisualSurface
import app.resources.DrawableIds

class ConfettiRenderer(
    context: Context
) : Renderer {
    private val textureA = GlUtils.loadTexture(context, DrawableIds.balloon)
    private val textureB = GlUtils.loadTexture(context, DrawableIds.confetti)
    private val particleState = ColorConfettiProgram()
    private val balloonProgram = ConfettiShaderProgram()
    private val transitionParts: MutableList<Effect<*, out VertexDefinition>> = mutableListOf(
        ColorConfettiPass(particleState),
        BalloonTransition(balloonProgram, textureA),
        ConfettiSegment(balloonProgram, textureB)
    )

    override fun render(transitionSegment: TransitionWindow, playbackTimeMs: Long, vData: EglVisualSurface.Viewport) {
        val elapsed = transitionSegment.getProgress(playbackTimeMs)
        // Transition numbers cycle through the effects, so transition 4 picks index 1, the balloon
        // effect.
        val effectNumber = transitionSegment.transitionNumber % transitionParts.size

        transitionParts[effectNumber].draw(elapsed, vData.left, vData.top, vData.width, vData.height, vData.cropX, vData.cropY)
    }

    /**
     * Effects are released before their textures and program are deleted, and the list is emptied
     * so they cannot be reused.
     */
    override fun close() {
        transitionParts.forEach { it.release() }
        transitionParts.clear()
        val textureIds = intArrayOf(textureA, textureB)
        GLES20.glDeleteTextures(textureIds.size, textureIds, 0)
        particleState.delete()
    }
}
