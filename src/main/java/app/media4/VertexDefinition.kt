/*
 * Describes each vertex's layout: the component count sizes and offsets the float arrays, and the
 * stride is passed straight to glVertexAttribPointer as bytes.
 */
package app.media4

interface VertexDefinition {
    fun getComponentCount(): Int
    fun getStride(): Int
}
