package app.media4

/**
 * Position (x,y) and uv (u,v) for quad
 */
class QuadVertexDef : VertexDefinition
{
	private val componentCount = 4
	override fun getComponentCount() = componentCount
	// 4 floats * 4 bytes = 16-byte stride, with position at byte 0 and uv at byte 8.
	override fun getStride() = Float.SIZE_BYTES * componentCount
}
