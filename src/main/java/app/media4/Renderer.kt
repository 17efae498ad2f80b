package app.media4

import com.altarel.IMP.realtimes.gles.EglVisualSurface

/**
 * GL renderer for transition segments
 */
interface Renderer
{
	/**
	 * Renders content
	 * @param   transitionSegment  Transition to play (beginning => end)
	 * @param   playbackTimeMs     Playback clock in ms
	 * @param   vData              Surface position and size (pixels) and aspect factors
	 */
	fun render(transitionSegment: TransitionWindow, playbackTimeMs: Long, vData: EglVisualSurface.Viewport)

	/**
	 * Free resources
	 */
	fun close()
}
