/*
 * Draws the texture its source operation returns into whatever frame buffer and viewport are bound
 * when it runs, using one small shader program, and hands the same texture back. glSetup builds
 * the program once. doOperation draws only when there is both a source texture and a linked
 * program. onRelease deletes the program. The quad buffer interleaves positions and texture
 * coordinates, so both attributes read from the one buffer at different offsets.
 */
package ly.img.android.pesdk.backend.operator.videocomposition

import android.opengl.GLES20
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.backend.operator.rox.models.Request
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Last operation of the preview chain: draws the texture of its source into the view's (current) frame buffer,
 * filling the viewport. Marked dirty by RoxScreenCalls when the preview changes.
 */
class RoxScreenOperation : RoxGlOperation() {
    /**
     * Zero, because the operation returns its source's texture and allocates none of its own.
     */
    override val estimatedMemoryConsumptionFactor: Float = 0f

    private var program = 0
    /**
     * The buffer uses direct, native-order storage because glVertexAttribPointer reads client
     * memory outside the Java heap. Sixteen floats at four bytes each make 64 bytes.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(QUAD.size * 4).order(ByteOrder.nativeOrder())
        .asFloatBuffer().apply { put(QUAD).position(0) }

    /**
     * Returns false when linking failed, which leaves program at 0.
     */
    override fun glSetup(): Boolean {
        program = buildProgram()
        return program != 0
    }

    /**
     * Overridden only to make the inherited method public, so code outside the class can mark the
     * preview as needing a new frame.
     */
    public override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override fun doOperation(requested: OperationRequest): GlTexture? {
        // The source request is recycled right after use. A null texture skips drawing and is
        // returned unchanged.
        val request = Request.obtain(requested)
        val texture = requestSourceAsTextureOrNull(request)
        request.recycle()
        if (texture != null && program != 0) {
            GLES20.glUseProgram(program)
            val position = GLES20.glGetAttribLocation(program, "a_position")
            quad.position(0)
            // A stride of 16 bytes is one vertex of four floats. Starting at position 0, this
            // attribute reads x and y.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(position)
            val coord = GLES20.glGetAttribLocation(program, "a_texCoord")
            // An offset of two floats makes this attribute read u and v of the same vertex.
            quad.position(2)
            GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(coord)
            // Whatever bindTexture(0) returns is given to the sampler uniform.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_image"), texture.bindTexture(0))
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // Disabling both arrays keeps later draws on this context from reading the quad's
            // buffer.
            GLES20.glDisableVertexAttribArray(position)
            GLES20.glDisableVertexAttribArray(coord)
        }
        return texture
    }

    override fun onRelease() {
        super.onRelease()
        // Resetting to 0 keeps a second release from deleting the program again and stops
        // doOperation from drawing.
        if (program != 0) {
            GLES20.glDeleteProgram(program)
            program = 0
        }
    }

    private fun buildProgram(): Int {
        val vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        val handle = GLES20.glCreateProgram()
        GLES20.glAttachShader(handle, vertex)
        GLES20.glAttachShader(handle, fragment)
        GLES20.glLinkProgram(handle)
        // Deleting after linking only flags the shaders; GL frees them together with the program.
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        val status = IntArray(1)
        GLES20.glGetProgramiv(handle, GLES20.GL_LINK_STATUS, status, 0)
        // Compile failures also show up here, as a failed link. Returning 0 means there is no
        // program.
        if (status[0] == 0) {
            GLES20.glDeleteProgram(handle)
            return 0
        }
        return handle
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    private companion object {
        /** x, y, u, v of a full-viewport strip; texture rows start at the bottom as GL renders them. */
        val QUAD = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f
        )
        /**
         * The position passes through without a matrix, so the quad from -1 to 1 fills the
         * viewport.
         */
        const val VERTEX_SHADER = "attribute vec4 a_position; attribute vec2 a_texCoord; varying vec2 v_texCoord;" +
            " void main() { gl_Position = a_position; v_texCoord = a_texCoord; }"
        const val FRAGMENT_SHADER = "precision mediump float; uniform sampler2D u_image; varying vec2 v_texCoord;" +
            " void main() { gl_FragColor = texture2D(u_image, v_texCoord); }"
    }
}
