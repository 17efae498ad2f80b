/*
 * Picks one of three flat-color effects for each transition, with all three drawing through one
 * shared program, and frees them on close.
 */
package app.media4

import com.altarel.IMP.realtimes.gles.EglVisualSurface

class ColorTransitionRenderer : Renderer
{
	private val program = ColorConfettiProgram()
	private val effects = mutableListOf<Effect<ColorConfettiProgram, PositionVertexFormat>>(
			StripeScene(program),
			ColorConfettiPass(program),
			ArcColorEffect(program)
																						)

	override fun render(transitionSegment: TransitionWindow,
						playbackTimeMs: Long,
						vData: EglVisualSurface.Viewport)
	{
		val progress = transitionSegment.getProgress(playbackTimeMs)
		// For example, transition number 4 gives 4 % 3 = 1, which selects ColorConfettiPass. After
		// close the list is empty, so render must not follow close.
		val activePass = effects[transitionSegment.transitionNumber % effects.size]

		activePass.draw(progress,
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

		// Deleted once, after every effect is released, because all three effects hold this same
		// instance.
		this.program.delete()
	}
}
