/*
 * Builds one capsule-shaped mesh, a rotated bar with two half-circle caps, and eight colored
 * particles that each move along a two-point straight path. The init block derives the mesh and
 * every path from the same angle, spread and arcRadius, so changing one of them moves both the
 * shape and the paths. Each frame, onDraw asks every particle for a matrix made from the pass's
 * viewport matrix plus its interpolated position. It uploads that matrix and the particle's color
 * to the shared program and redraws the same mesh.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import kotlin.math.cos
import kotlin.math.sin

/**
 * Confetti particles that only apply color
 */
class ColorConfettiPass(shaderProgram: ColorConfettiProgram)
	: Effect<ColorConfettiProgram, PositionVertexFormat>(shaderProgram)
{
	/**
	 * Built once in init and shared by all eight particles; only the matrix and color uniforms
	 * change between their draws.
	 */
	override val mesh: MeshBatch<PositionVertexFormat>
	private val particles: List<ColorParticle>

	init
	{
		//rotation of the arc geometry; also fed to sin/cos for the particle paths
		val angle = 45f
		val spread = .3f
		val arcRadius = 1.4f
		val side = arcRadius

		val rotCx= -side
		val rotCy = 0f
		// The cap centers are the bar's two end points, (-1.4, 0) and (1.4, 0) before rotation,
		// passed through GlUtils.rotatePoint with the same angle as the bar.
		val u = GlUtils.rotatePoint(rotCx, rotCy, angle)

		val rotLCx = side
		val rotLCy = 0f
		val l = GlUtils.rotatePoint(rotLCx, rotLCy, angle)

		val mb = MeshBuilder(PositionVertexFormat())
		// The bar is 2.8 wide and 0.6 tall. Each CircleSegment spans 180 degrees with radius
		// spread, 0.3, so each cap's diameter matches the bar's height.
		mb.addShape(BoundsRect(-side, -spread, 2f*side, 2f*spread, angle))
		.addShape(CircleSegment(PointF(u[0], u[1]), spread, 135f, 315f, 24))
		.addShape(CircleSegment(PointF(l[0], l[1]), spread, -45f, 135f, 24))

		this.mesh = mb.build()

		val vermilion = 0xffda3a18.toInt()
		val paleCyan = 0xffa0f5f0.toInt()
		val green = 0xff00a924.toInt()
		val yellow = 0xffe9d502.toInt()
		val orange = 0xffff8b00.toInt()
		val colors = intArrayOf(vermilion, paleCyan, green, yellow, orange)

		val baseOffset = 1.0f
		val angleRad = Math.toRadians(angle.toDouble()).toFloat()
		val sineOffset = sin(angleRad) * arcRadius

		//start point of the particle paths
		val startX = cos(angleRad) * arcRadius + baseOffset + spread
		val startY = sineOffset + 0.5625f

		// dX and dY, about 0.21 each, spread the paths apart. Branches 1 to 3 shift start and end
		// by -mult*dX in x and +mult*dY in y, branches 5 to 8 by the opposite signs, and each
		// branch then adds its own constant to both coordinates.
		val dX = cos(angleRad)*spread
		val dY = sin(angleRad)*spread

		//end point of the particle paths
		val bx = -startX * 1.8f
		// Mirrors the start through the origin and stretches it 1.8 times, to about (-4.12,
		// -2.79).
		val by = -startY * 1.8f

		val multOne = 3f
		val x = startX - (multOne * dX) + 1.5f
		val y = startY + (multOne * dY) + 1.5f

		val branch1 = listOf(PointF(x, y), PointF(bx - (multOne * dX) + 1.5f, by + (multOne * dY) + 1.5f))

		val multTwo = 2f

		val x2 = startX - (multTwo * dX) + 1.14f
		val y2 = startY + (multTwo * dY) + 1.14f
		val branch2 = listOf(PointF(x2, y2), PointF(bx - (multTwo * dX) + 1.14f, by + (multTwo * dY) + 1.14f))

		val multThree = 1f
		val x3 = startX - (multThree * dX) + 0.6f
		val y3 = startY + (multThree * dY) + 0.6f
		val bx3 = bx - (multThree * dX) + 0.6f
		val by3 = by + (multThree * dY) + 0.6f
		val branch3 = listOf(PointF(x3, y3), PointF(bx3, by3))

		val multFour = 0f
		val x4 = startX - (multFour * dX) + 0f
		val y4 = startY + (multFour * dY) + 0f
		val bx4 = bx - (multFour * dX) + 0f
		val by4 = by + (multFour * dY) + 0f
		// A zero multiplier and zero offset leave this branch on the unshifted line from about
		// (2.29, 1.55) to (-4.12, -2.79).
		val branch4 = listOf(PointF(x4, y4), PointF(bx4, by4))

		val x5 = startX + (multThree * dX) + 0.54f
		val y5 = startY - (multThree * dY) + 0.54f
		val bx5 = bx + (multThree * dX) + 0.54f
		val by5 = by - (multThree * dY) + 0.54f
		val branch5 = listOf(PointF(x5, y5), PointF(bx5, by5))

		val x6 = startX + (multTwo * dX) + 0.84000003f
		val y6 = startY - (multTwo * dY) + 0.84000003f
		val bx6 = bx + (multTwo * dX) + 0.84000003f
		val by6 = by - (multTwo * dY) + 0.84000003f
		val branch6 = listOf(PointF(x6, y6), PointF(bx6, by6))

		val x7 = startX + (multOne * dX) + 1.2f
		val y7 = startY - (multOne * dY) + 1.2f
		val bx7 = bx + (multOne * dX) + 1.2f
		val by7 = by - (multOne * dY) + 1.2f
		val branch7 = listOf(PointF(x7, y7), PointF(bx7, by7))

		val multEight = 4f
		val xEight = startX + (multEight * dX) + 1.8000001f
		val yEight = startY - (multEight * dY) + 1.8000001f
		val bx8 = bx + (multEight * dX) + 1.8000001f
		val by8 = by - (multEight * dY) + 1.8000001f
		val branch8 = listOf(PointF(xEight, yEight), PointF(bx8, by8))

		// There are eight particles but five colors, so the modulo wraps indexes 5, 6 and 7 back
		// to vermilion, paleCyan and green.
		this.particles = listOf(
				ColorParticle(0, colors[0 % colors.size], branch1),
				ColorParticle(1, colors[1 % colors.size], branch2),
				ColorParticle(2, colors[2 % colors.size], branch3),
				ColorParticle(3, colors[3 % colors.size], branch4),
				ColorParticle(4, colors[4 % colors.size], branch5),
				ColorParticle(5, colors[5 % colors.size], branch6),
				ColorParticle(6, colors[6 % colors.size], branch7),
				ColorParticle(7, colors[7 % colors.size], branch8)
							   )
	}

	override fun onDraw(transitionTime: Float)
	{
		for(p in this.particles)
		{
			// The returned array is the particle's own buffer, and setMatrix uploads it before the
			// next particle computes its matrix.
			val m = p.computeMatrix(this.matrix, transitionTime)
			shaderProgram.setMatrix(m)
			shaderProgram.setColor(p.color)

			this.mesh.drawAll()
		}
	}

	private class ColorParticle(private val index: Int, val color: Int, private val path: List<PointF>)
	{
		/**
		 * Owned by one particle and overwritten by every computeMatrix call.
		 */
		private val matrix = FloatArray(16)

		/**
		 * The pass's matrix is copied, not changed, so each particle's translation starts from the
		 * same viewport base and does not pile onto the previous particle's.
		 */
		fun computeMatrix(matrix: FloatArray, transitionTime: Float): FloatArray
		{
			//start from the viewport matrix and move along the path
			matrix.copyInto(this.matrix, 0, 0, this.matrix.size)
			val position = Interpolation.interpolatePath(this.path, transitionTime)
			Matrix.translateM(this@ColorParticle.matrix, 0, position.x, position.y, 0f)

			return this@ColorParticle.matrix
		}
	}
}
