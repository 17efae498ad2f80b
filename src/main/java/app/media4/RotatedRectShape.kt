/*
 * Writes one four-vertex quad of interleaved position and uv floats into a caller's array and
 * returns the vertex range it occupies.
 */
package app.media4

class RotatedRectShape(private val x: Float,
								private val y: Float,
								private val width: Float,
								private val height: Float,
								private val angle: Float,
								private val uvMin: Float = 0f,
								private val uvMax: Float = 1f)
	: VertexShape<QuadVertexDef>(QuadVertexDef())
{

	override fun getComponentCount(): Int = vertexDef.getComponentCount()
	private val pointCount = 4 //quad has 4 points

	override fun getVertexCount(): Int = pointCount

	override fun fillVertices(floatArray: FloatArray, offset: Int): DrawCommand
	{
		val pts = GlUtils.rectVerticesWithUv(this.x,
				this.y,
				this.width,
				this.height,
				this.uvMin,
				this.uvMax)

		for(i in 0 until getFloatCount())
		{
			floatArray[offset + i] = pts[i]
		}

		// Converts the float offset into a vertex index. With 4 floats per vertex, offset 8 starts
		// at vertex 2.
		val start = offset / getComponentCount()
		return DrawRange(start, getVertexCount())
	}
}
