/*
 * Renderer that shares two loaded textures and one program among three effects. It picks one
 * effect per transition and draws it at that transition's progress.
 */
package app.media4

import android.content.Context
import android.opengl.GLES20
import app.resources.DrawableIds
import com.altarel.IMP.realtimes.gles.EglVisualSurface

class HeartsEffect(context: Context): Renderer
{
    private val textureCircle = GlUtils.loadTexture(context, DrawableIds.circleTexture)
    private val textureHeart = GlUtils.loadTexture(context, DrawableIds.heartTexture)
    private val program = TexturedConfettiProgram()
    private val effects = mutableListOf<Effect<TexturedConfettiProgram, QuadVertexDef>>(
        FlashScene(program, textureCircle),
        ConfettiEffect(program, textureCircle),
        HeartSegment(program, textureCircle, textureHeart),
    )

    // The effect is chosen by transition number modulo the effect count. For example, transition 4
    // gives 4 % 3 = 1, which is ConfettiEffect.
    override fun render(transitionSegment: TransitionWindow, playbackTimeMs: Long, vData: EglVisualSurface.Viewport)
    {
        val progress = transitionSegment.getProgress(playbackTimeMs)
        val effectIndex = transitionSegment.transitionNumber % effects.size
        effects[effectIndex].draw(progress, vData.left, vData.top, vData.width, vData.height, vData.cropX, vData.cropY)
    }

    // Each mesh buffer is freed and the list emptied. Then both textures and the shared program
    // are deleted, after every effect has released its mesh.
    override fun close()
    {
        effects.onEach { it.release() }.clear()
        GLES20.glDeleteTextures(2, intArrayOf(textureCircle, textureHeart), 0)
        program.delete()
    }
}
