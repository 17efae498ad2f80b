/*
 * Shader program that can attach a vertex buffer's attributes before drawing; unbind must follow
 * each bind to detach them.
 */
package app.media4

interface VertexBindable : ShaderProgram {
    fun bind(vertexDef: VertexDefinition, vertexBufferHandle: Int)

    fun unbind()
}
