package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import kotlin.math.abs
import kotlin.math.sin

/**
 * Full-screen textured quad with animated scale, fade and spin layers
 */
class TexturePass(shaderProgram: FrameShaderProgram, private val textureFrame: Int)
	: Effect<FrameShaderProgram, PositionVertexFormat>(shaderProgram)
{
	override val mesh: MeshBatch<PositionVertexFormat>

	//list must contain elements in increasing z order so that rect with highest z will be last in list (drawn last)
	private val particles: List<Particle>

	init
	{
		val mb = MeshBuilder(PositionVertexFormat())
		mb.addShape(BoundsRect(-1f, -1f, 2f, 2f, 0f))
		this.mesh = mb.build()

		//stay at the center for the whole transition
		val p1 = PointF(0f, 0f)
		val kf = listOf(
				AnimationWaypoint(0.0f, p1, 1f, 0f),
				AnimationWaypoint(1.0f, p1, 1f, 0f)
					  )

		// Active from time 0, centred, color -1 = 0xFFFFFFFF (opaque white).
		this.particles= listOf(Particle(0, 0.0f, -1, 0.0f, 0.0f, kf))
	}

	override fun onDraw(transitionTime: Float)
	{
		//first pass the bitmap texture into this pass's program
		this.shaderProgram.bindTexture(this.textureFrame)

		//only particles whose start time has passed are drawn
		val activeParticles = this.particles.filter {it.isActive(transitionTime)}

		for(p in activeParticles)
		{
			val m = p.computePosition(this.matrix, transitionTime)
			val sc = p.computeScale(transitionTime)
			val fade = p.computeFade(transitionTime)
			val spin = p.computeSpin(transitionTime)

			shaderProgram.setTransforms(m, sc, fade, spin)
			shaderProgram.setColor(p.color)

			this.mesh.drawAll()
		}
	}

	/**
	 * Particle in a [TexturePass] animation
	 */
	class Particle(private val index: Int,
				   private val startTime: Float,
				   val color: Int,
				   private  val cx: Float,
				   private  val cy: Float,
				   private val animation: List<AnimationWaypoint>)
	{
		fun isActive(time: Float): Boolean
		{
			return time >= startTime
		}

		private val posMatrix = FloatArray(16)
		private val fadeMatrix = FloatArray(16)
		private val scaleMatrix = FloatArray(16)
		private val spinMatrix = FloatArray(16)

		/**
		 * Compute matrix that will be used for translate
		 * @param   matrix   Base matrix with camera offset
		 * @param   transitionTime   Transition progress
		 */
		fun computePosition(matrix: FloatArray, transitionTime: Float): FloatArray
		{
			// posMatrix is reused each frame. Copying resets it to the viewport before the
			// waypoint transform.
			matrix.copyInto(this.posMatrix, 0, 0, this.posMatrix.size)

			val kf = Interpolation.findWaypoint(this.animation, transitionTime, SmoothingFlags(true))
			Matrix.translateM(posMatrix, 0, kf.pos.x, kf.pos.y, 0f)
			Matrix.scaleM(posMatrix, 0, kf.scale.x, kf.scale.y, 1f)

			return this.posMatrix
		}

		/**
		 * Compute matrix that will be used for scale
		 */
		fun computeScale(transitionTime: Float): FloatArray
		{
			//reset base matrix
			applyBaseTransform(scaleMatrix)

			// 0 at t = 0 and t = 1, 0.5 at t = 1/6, and held at 1 for t in [1/3, 2/3].
			val scaleStr = (1.5f - abs(0.5f - transitionTime) * 3).coerceIn(0f, 1f)

			val tm = Interpolation.smoothstep(scaleStr)

			// Rotation goes from 15 degrees at tm = 0 to -15 at tm = 1.
			Matrix.rotateM(scaleMatrix, 0, 15f - tm * 30f, 0f, 0f, 1f)

			// Scale grows from 0 to 1.75 as tm goes from 0 to 1.
			val s = 0.0f + tm * 1.75f

			Matrix.scaleM(scaleMatrix, 0, s, s, s)

			return scaleMatrix
		}

		/**
		 * Compute matrix that rotates and moves the fade layer
		 */
		fun computeFade(transitionTime: Float): FloatArray
		{
			//reset base matrix
			applyBaseTransform(fadeMatrix)

			if(transitionTime < 0.5f)
			{
				//rotate and move in during the first half
				val zoomTimeNorm = transitionTime - 0.20f
				// Ramp 0 before time 0.2, reaching 1 at time 0.5.
				val t = (zoomTimeNorm / 0.3f).coerceIn(0f, 1f)

				val scaleStr = Interpolation.smoothstep(t)

				// Rotation -100 to 20 degrees, x -3.7 to -1.7, y 0.4 to -0.6 over the ramp.
				Matrix.rotateM(fadeMatrix, 0, -100f + scaleStr * 120f, 0f, 0f, 1f)
				val s0 = 2.5f
				Matrix.translateM(fadeMatrix, 0, -3.7f + scaleStr * 2f, 0.4f - scaleStr, 0f)
				Matrix.scaleM(fadeMatrix, 0, s0, s0, s0)
			}
			else
			{
				//fixed position during the second half
				Matrix.rotateM(fadeMatrix, 0, 20f, 0f, 0f, 1f)
				val s1 = 2f + 0.5f
				Matrix.translateM(fadeMatrix, 0, -1.7f, -0.6f, 0f)
				Matrix.scaleM(fadeMatrix, 0, s1, s1, s1)
			}

			return fadeMatrix
		}

		/**
		 * Compute matrix for the spinning layer
		 */
		fun computeSpin(transitionTime: Float): FloatArray
		{
			//reset base matrix
			applyBaseTransform(spinMatrix)

			// 0 at time 0.2 and 1 at 0.8. The clamp lets it run on to 1.1, reached at time 0.86.
			val t = (transitionTime - 0.20f) / 0.6f
			val scaleStr = Interpolation.smoothstep(t.coerceIn(0f, 1.1f))

			Matrix.rotateM(spinMatrix, 0, +35f - scaleStr * 60f, 0f, 0f, 1f)

			//s shape
			val x = 1.90f - (scaleStr * 3.45f)
			// x goes from 1.9 at scaleStr 0 to -1.55 at 1. At scaleStr 0, ty is -0.15.
			val ty = sin(2.8559933f * scaleStr) / 2f - 0.15f
			Matrix.translateM(spinMatrix, 0, x, ty, 0f)

			val s1 = 0.4f
			Matrix.scaleM(spinMatrix, 0, s1, s1, s1)

			return spinMatrix
		}

		/**
		 * Maps -1..1 to 0..1 with y flipped: (x, y) -> (0.5(x+1), 0.5(1-y)), so (-1, 1) -> (0, 0).
		 * z is scaled to 0. Transforms added after this apply to points before it.
		 */
		private fun applyBaseTransform(matrix: FloatArray)
		{
			Matrix.setIdentityM(matrix, 0)
			Matrix.scaleM(matrix, 0, 0.5f, 0.5f, 0f)//shrink to half size
			Matrix.translateM(matrix, 0, 1f, 1f, 0f)
			Matrix.scaleM(matrix, 0, 1f, -1f, 1f)//flip y
		}
	}
}
