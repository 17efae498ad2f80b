/*
 * Renders one of three effects for each transition. All three share one shader program and six
 * loaded textures, and close releases every one of them.
 */
package app.media4

import android.content.Context
import android.opengl.GLES20
import app.resources.DrawableIds
import com.altarel.IMP.realtimes.gles.EglVisualSurface

class TransitionRenderer(context: Context): Renderer {
    private val texture1 = GlUtils.loadTexture(context, DrawableIds.comicTransitionTexture)
    private val texture2 = GlUtils.loadTexture(context, DrawableIds.comicAnimationTexture)
    private val texture3 = GlUtils.loadTexture(context, DrawableIds.comicSharedTexture)
    private val texture4 = GlUtils.loadTexture(context, DrawableIds.comicEffectTexture)
    private val texture5 = GlUtils.loadTexture(context, DrawableIds.comicAnimationSecondTexture)
    private val texture6 = GlUtils.loadTexture(context, DrawableIds.comicAnimationThirdTexture)

    private val renderState = ConfettiProgram()

    private val segments = mutableListOf<Effect<ConfettiProgram, QuadVertexDef>>(
        ComicTransition(renderState, texture1, texture3, texture4),
        ComicAnimation(renderState, texture2, texture3, texture5, texture6),
        ComicEffect(renderState, texture3, texture4),
    )

    override fun render(transitionSegment: TransitionWindow, playbackTimeMs: Long, vData: EglVisualSurface.Viewport) {
        val timeValue = transitionSegment.getProgress(playbackTimeMs)

        // The transition number picks an effect by modulo; for example, transition 4 gives 4 % 3 =
        // 1, which is ComicAnimation. A negative number gives a negative index.
        segments[transitionSegment.transitionNumber % segments.count()]
            .draw(timeValue, vData.left, vData.top, vData.width, vData.height, vData.cropX, vData.cropY)
    }

    override fun close() {
        // Once close empties the list, render would take a modulo by zero, so render must not be
        // called after close.
        segments.forEach { it.teardown() }
        segments.clear()

        GLES20.glDeleteTextures(6, intArrayOf(texture1, texture2, texture3, texture4, texture5, texture6), 0)
        // The program is deleted last, after every effect that uses it has been torn down.
        renderState.delete()
    }
}
