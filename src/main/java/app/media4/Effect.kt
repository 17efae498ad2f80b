/*
 * Base for shader passes that own one mesh: setupState binds the program to that mesh's layout and
 * buffer, teardown unbinds it, and release frees the buffer.
 */
package app.media4

abstract class Effect<T: VertexBindable, V: VertexDefinition>(
    shaderProgram: T
) : ShaderPass<T>(shaderProgram)
{
    abstract val mesh: MeshBatch<V>

    override fun setupState()
    {
        shaderProgram.bind(mesh.getVertexDef(), mesh.getBufferHandle())
    }

    override fun teardown()
    {
        shaderProgram.unbind()
    }

    open fun release()
    {
        mesh.deleteBuffer()
    }
}
