package app.media4

import android.graphics.Rect
import android.opengl.GLES20
import kotlin.math.roundToInt

/**
 * Render pass that fits the viewport to the surface and draws one transition frame
 */
abstract class ShaderPass<T : ShaderProgram>(protected val shaderProgram: T)
{
	/**
	 * Rewritten by setAspectMatrix on every draw before subclasses read it in onDraw.
	 */
	protected val matrix = FloatArray(16)

	fun draw(transitionTime: Float,
			 x: Int,
			 y: Int,
			 width: Int,
			 height: Int,
			 ax: Float,
			 ay: Float)
	{
		// The program must be in use before setupState and onDraw set its uniforms.
		shaderProgram.use()

		//bounding rect of the surface in pixels
		val uvBoundingRect = Rect(x,
				y,
				x + width,
				y + height)

		//aspect ratio in full frame size
		val aspectRatio = uvBoundingRect.width() * ax / (uvBoundingRect.height() * ay)

		val finalArea = Rect()

		// The 16:9 adjustment runs only when the surface starts right of x = 0. Otherwise the
		// given rect is used as is.
		if(uvBoundingRect.left > 0)
		{
			// Tolerance of 0.05 around 16/9 (about 1.778). Aspect ratios within it take the last
			// branch.
			if(aspectRatio - 16f / 9f > 0.05f)
			{
				//wider than 16:9, narrow to 16:9 and center it
				val targetWidth = (height * 16f / 9f).roundToInt()

				//offset needed to center the narrowed area
				val offsetXm = ((uvBoundingRect.width() * ax - targetWidth) / 2).roundToInt()
				// E.g. width 1200, ax 1, height 540: aspect 2.22, target width 960, left offset
				// (1200 - 960) / 2 = 120.
				finalArea.left = offsetXm
				finalArea.right = finalArea.left + targetWidth
				finalArea.top = uvBoundingRect.top
				finalArea.bottom = finalArea.top + height
			}
			else if(16f / 9f - aspectRatio > 0.05f)
			{
				//narrower than 16:9, keep the scaled width left aligned
				finalArea.left = 0
				finalArea.right = finalArea.left + (uvBoundingRect.width() * ax).roundToInt()
				finalArea.top = uvBoundingRect.top
				finalArea.bottom = finalArea.top + height
			}
			else
			{
				finalArea.left = 0
				finalArea.right = finalArea.left + (uvBoundingRect.width() * ax).roundToInt()
				finalArea.top = uvBoundingRect.top
				finalArea.bottom = finalArea.top + height
			}
		}
		else
		{
			finalArea.set(uvBoundingRect)
		}

		// The view scale uses the final viewport aspect so -1..1 geometry keeps its proportions.
		val finalAspect = finalArea.width().toFloat() / finalArea.height()

		GLES20.glViewport(finalArea.left, finalArea.top, finalArea.width(), finalArea.height())

		Interpolation.setAspectMatrix(matrix, finalAspect)

		// The order matters: state is set, the frame drawn, then the state torn down within the
		// same draw.
		this.setupState()
		this.onDraw(transitionTime)
		this.teardown()
	}

	/**
	 * Set GL state before draw
	 */
	abstract fun setupState()

	/**
	 * Draw per frame
	 * @param   transitionTime    Transition progress (0..1)
	 */
	abstract fun onDraw(transitionTime: Float)

	/**
	 * Tear down draw state
	 */
	abstract fun teardown()
}
