/*
 * Loads two textures and two shader programs at construction and cycles three effects over them by
 * transition number. ConfettiEffect2 and FadeEffect share the geometry program, and firstTexture
 * feeds both TexturePass and FadeEffect. Each render computes progress and draws only the selected
 * effect into the viewport.
 */
package app.media4

import android.content.Context
import android.opengl.GLES20
import app.resources.DrawableIds
import com.altarel.IMP.realtimes.gles.EglVisualSurface

class MultiEffectRenderer(context: Context) : Renderer
{
	private val firstTexture = GlUtils.loadTexture(context, DrawableIds.FRAME_TEXTURE)
	private val secondTexture = GlUtils.loadTexture(context, DrawableIds.CONFETTI_TEXTURE)

	private val geometry = TexturedShaderProgram()
	private val textureProgram = FrameShaderProgram()

	private val effects = mutableListOf<Effect<*, out VertexDefinition>>(
			ConfettiEffect2(geometry, secondTexture),
			TexturePass(textureProgram, firstTexture),
			FadeEffect(geometry, firstTexture)
									)

	override fun render(transitionSegment: TransitionWindow,
						playbackTimeMs: Long,
						vData: EglVisualSurface.Viewport)
	{
		val progress = transitionSegment.getProgress(playbackTimeMs)

		//cycle through the effects by transition number
		val effect = effects[transitionSegment.transitionNumber % effects.size]

		effect.draw(progress,
				vData.left,
				vData.top,
				vData.width,
				vData.height,
				vData.cropX,
				vData.cropY)
	}

	/**
	 * Free any resources in the renderer.
	 */
	override fun close()
	{
		for(e in effects)
		{
			e.release()
		}
		this.effects.clear()

		// Both textures are deleted in one call; the count 2 matches the array length.
		GLES20.glDeleteTextures(2, intArrayOf(this.firstTexture, this.secondTexture), 0)

		this.textureProgram.delete()
		this.geometry.delete()
	}
}
