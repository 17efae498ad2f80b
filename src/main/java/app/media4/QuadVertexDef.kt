package app.media4

/**
 * Position (x,y) and uv (u,v) for quad
 */
class QuadVertexDef : VertexDefinition
{
	override val componentCount = 4
	// 4 floats * 4 bytes = 16-byte stride, with position at byte 0 and uv at byte 8.
	override val stride = Float.SIZE_BYTES * componentCount
}
