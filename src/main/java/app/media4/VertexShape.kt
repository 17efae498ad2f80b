package app.media4

/**
 * Offsets count floats: fillVertices writes exactly getFloatCount() floats from offset, which must
 * be a multiple of getComponentCount() to start on a whole vertex.
 */
abstract class VertexShape<V : VertexDefinition>(val vertexDef: V) {
    /** Number of vertices this shape will add to the output mesh. */
    abstract fun getVertexCount(): Int

    /**
     * Number of float values this shape will add to the output mesh. This is always equal to
     * getVertexCount() * getComponentCount().
     */
    fun getFloatCount(): Int = getVertexCount() * getComponentCount()

    /** Number of float components for each vertex, equal to vertexDef.getComponentCount(). */
    abstract fun getComponentCount(): Int

    /**
     * Writes the vertices for this shape into |destination|, starting at |offset|. Returns a
     * [DrawCommand] object that will be executed during drawing.
     */
    abstract fun fillVertices(destination: FloatArray, offset: Int): DrawCommand
}
