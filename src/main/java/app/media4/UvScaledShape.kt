package app.media4

/**
 * Convert vertex shape def to uv scaled vertex shape
 */
class UvScaledShape(private val shape: VertexShape<PositionVertexFormat>,
							 private val minUV: Float = 0f,
							 private val maxUV: Float = 1f)
	: VertexShape<QuadVertexDef>(QuadVertexDef())
{
	init
	{
		// Throws IllegalArgumentException when minUV >= maxUV.
		require(minUV < maxUV)
	}

	override fun getComponentCount(): Int = vertexDef.getComponentCount()
	private val pointCount = shape.getVertexCount()

	override fun getVertexCount(): Int = pointCount

	override fun fillVertices(floatArray: FloatArray, offset: Int): DrawCommand
	{
		// The inner shape writes 2 floats per vertex from index 0. They are then widened to 4
		// floats (x, y, u, v) at offset.
		val tmp = FloatArray(this.shape.getFloatCount())
		val drawCommand = this.shape.fillVertices(tmp, 0)

		var o = offset

		for(i in 0 until this.shape.getVertexCount())
		{
			val x = tmp[2 * i + 0]
			val y = tmp[2 * i + 1]

			//points cover range -1,-1 to 1,1
			//uvs span 0,0 to 1,1
			val u = minUV + (1 + x) / 2 * (maxUV - minUV)
			// x = -1 gives u = minUV and x = 1 gives u = maxUV. With minUV 0 and maxUV 2, x = 0 gives u = 1.
			val v = minUV + (1 + y) / 2 * (maxUV - minUV)

			floatArray[o++] = x
			floatArray[o++] = y
			floatArray[o++] = u
			floatArray[o++] = v
		}

		// The start vertex is offset / 4, since each output vertex is 4 floats.
		return DrawArraysCommand(drawCommand.count, offset / getComponentCount(), getVertexCount())
	}
}
