/*
 * Collects shapes that share one vertex layout and, in build, packs them into a single float array
 * and uploads it to a new static GL buffer. Each shape writes its floats at a running offset and
 * returns the draw command for its own range. These commands and the buffer handle go into the
 * returned MeshBatch. build needs a current GL context.
 */
package app.media4

import android.opengl.GLES20

class MeshBuilder<V : VertexDefinition>(private val vertexDef: V) {
    private val stride = vertexDef.getStride()
    private val componentCount: Int = vertexDef.getComponentCount()
    private val shapes = ArrayList<VertexShape<V>>()

    fun addShape(shape: VertexShape<V>): MeshBuilder<V> {
        // The first shape is accepted whatever its count; later shapes are compared against the
        // vertex definition's component count.
        require(
            shapes.isEmpty() || shape.getComponentCount() == componentCount
        ) { "Shape has invalid components count ${shape.getComponentCount()}, but expected $componentCount" }
        require(shape.getComponentCount() > 0) { "Position components count must be positive number" }
        shapes.add(shape)
        return this
    }

    fun build(): MeshBatch<V> {
        require(shapes.isNotEmpty())
        val floatCount = shapes.sumOf { it.getFloatCount() }

        val drawCommands = mutableListOf<DrawCommand>()
        val vertices = FloatArray(floatCount)
        var position = 0
        // The running position is a float offset: after a 6-float triangle, the next shape starts
        // writing at index 6.
        shapes.forEach { shape ->
            drawCommands += shape.fillVertices(vertices, position)
            position += shape.getFloatCount()
        }

        val vertexFloatBuffer = GlUtils.toFloatBuffer(vertices)

        val buffers = intArrayOf(0)
        GLES20.glGenBuffers(1, buffers, 0)
        val bufferHandle = buffers[0]
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle)
        // The size is given in bytes, so each float counts as four.
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            floatCount * Float.SIZE_BYTES,
            vertexFloatBuffer,
            GLES20.GL_STATIC_DRAW
        )
        // Unbinding leaves GL_ARRAY_BUFFER clear for later code.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        return MeshBatch(vertexDef, bufferHandle, drawCommands)
    }
}
