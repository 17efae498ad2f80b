/*
 * Pairs one GL vertex buffer with the draw commands of the shapes stored in it. A caller can draw
 * one shape by index, where an out-of-range index fails the require, or draw them all in list
 * order.
 */
package app.media4

import android.opengl.GLES20

class MeshBatch<V : VertexDefinition>(
    private val vertexDef: V,
    private val bufferHandle: Int,
    private val drawInstructions: List<DrawCommand>,
) {
    fun deleteBuffer() {
        GLES20.glDeleteBuffers(1, intArrayOf(bufferHandle), 0)
    }

    fun getVertexDef() : V = vertexDef

    fun drawInstruction(index : Int) {
        require(index >= 0 && index < drawInstructions.size)
        drawInstructions[index].draw()
    }

    fun drawAll() {
        drawInstructions.forEach{
            it.draw()
        }
    }

    fun getBufferHandle() : Int = bufferHandle
}
