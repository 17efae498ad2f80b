/*
 * Describes a vertex made only of two float position coordinates: 2 components and an 8-byte
 * stride, since each float takes 4 bytes.
 */
package app.media4

/**
 * Simple vertex format describing only 2D position,
 */
class PositionVertexFormat : VertexDefinition {
    private val componentCount: Int

    override fun getComponentCount(): Int {
        return componentCount
    }

    override fun getStride(): Int {
        return stride
    }

    private val stride: Int

    companion object {
        private val POSITION_COMPONENTS = 2
    }

    init {
        componentCount = POSITION_COMPONENTS
        stride = componentCount * 4
    }
}
