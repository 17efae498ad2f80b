/*
 * Compiles a vertex shader and a fragment shader and links them into a program while the object is
 * constructed, so a GL context must be current on the constructing thread. The link step uses both
 * shader handles, so the declaration order of these properties matters.
 */
package app.media4

import android.opengl.GLES20

open class ShaderProgram2 protected constructor(vertexShader: String, fragmentShader: String) : ShaderProgram {
    private val vertexShaderHandle = TransitionRenderer2.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader)
    private val fragmentShaderHandle = TransitionRenderer2.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
    private val programHandle = TransitionRenderer2.linkProgram(vertexShaderHandle, fragmentShaderHandle)

    /** Устанавливает программу как текущую */
    override fun use() {
        GLES20.glUseProgram(programHandle)
    }

    protected fun getProgramHandle() = programHandle

    /** Удаляет программу */
    fun delete() {
        GLES20.glDeleteProgram(programHandle)
    }
}
