/*
 * Shader program that composites three frame layers, all sampled from one texture through three
 * transforms of the same vertex position. At construction the Kotlin side looks up every uniform
 * and attribute handle once. bind attaches the position buffer, bindTexture and setTransforms set
 * the sampler and the four matrices, and setColor sets the tint before drawing; unbind detaches
 * the buffer afterwards.
 */
package app.media4

import android.graphics.Color
import android.opengl.GLES20

/**
 * The gradient maps clip y from -1..1 onto 0.667..1.0, so colour darkens toward the bottom. The
 * third frame is tested first: its transparent inside shows uColor, and its bright or zero-green
 * border tints the texel. Elsewhere the first two frames decide: low alpha gives transparent, dark
 * gives opaque black, bright gives uColor, and anything else gives gradient-shaded uColor.
 * Clamping makes samples outside 0..1 repeat the edge texel.
 */
class FrameShaderProgram :
    ShaderProgram2(
        vertexShader =
            """
    uniform mat4 u_Matrix;
    uniform mat4 txt1Transform;
    uniform mat4 txt2Transform;
    uniform mat4 txt3Transform;
    attribute vec4 aConfettiPosition;
    varying vec2 vPos1;
    varying vec2 vPos2;
    varying vec2 vPos3;
    varying float gradient;
    void main()
    {
        gl_Position = u_Matrix * aConfettiPosition;
        vPos1 = (txt1Transform * aConfettiPosition).xy;
        vPos2 = (txt2Transform * aConfettiPosition).xy;
        vPos3 = (txt3Transform * aConfettiPosition).xy;
        gradient = (gl_Position.y + 1.0) / 6.0 + 0.66667;
    }""",
        fragmentShader =
            """
    precision mediump float;
    uniform vec4 uColor;
    uniform sampler2D uTextureUnit;
    varying vec2 vPos1;
    varying vec2 vPos2;
    varying vec2 vPos3;
    varying float gradient;
    void main()
    {
        vec4 map3 = texture2D( uTextureUnit, clamp( vPos3, 0.0, 1.0 ) );
        // 3rd frame should show white color inside not transparent
        if( map3.a == 0.0 )
        {
            gl_FragColor = uColor;
        }
        // white and black parts of 3rd frame border
        else if( map3.g > 0.6 || map3.g == 0.0 )
        {
            gl_FragColor = map3 * uColor;
        }        
        else
        {
            vec4 map1 = texture2D( uTextureUnit, clamp( vPos1, 0.0, 1.0 ) );
            vec4 map2 = texture2D( uTextureUnit, clamp( vPos2, 0.0, 1.0 ) );
            
            // If any alpha=0, keep fragment transparent.
            // If any is black, keep it black (black part of any frame)
            // If any is white, use uColor
            // Else, if both are gray, we are on area outside of any frame, so show gradient of color
            //if( map1.a < 0.3 || map2.a < 0.3 || map1.g < 0.3 || map2.g < 0.3 || map1.g > 0.6 || map2.g > 0.6 )
            if( map1.a < 0.3 || map2.a < 0.3 )
                gl_FragColor =  vec4( 0.0, 0.0, 0.0, 0.0 );
            else if( map1.g < 0.3 || map2.g < 0.3 )
                gl_FragColor =  vec4( 0.0, 0.0, 0.0, 1.0 );
            else if( map1.g > 0.6 || map2.g > 0.6 )
                gl_FragColor =  uColor;
            else
                gl_FragColor =  uColor * vec4( gradient, gradient, gradient, 1.0 );
        }        
     }"""
    ), VertexBindable {
    // Handles are looked up once against the linked program; a name that is missing yields -1,
    // which GL silently ignores when uniforms are set.
    private val matrixHandle: Int = GlUtils.uniformLocation(getProgramHandle(), "u_Matrix")
    private val txt1TransformHandle: Int = GlUtils.uniformLocation(getProgramHandle(), "txt1Transform")
    private val txt2TransformHandle: Int = GlUtils.uniformLocation(getProgramHandle(), "txt2Transform")
    private val txt3TransformHandle: Int = GlUtils.uniformLocation(getProgramHandle(), "txt3Transform")
    private val colorHandle: Int = GlUtils.uniformLocation(getProgramHandle(), "uColor")
    private val textureHandle: Int = GlUtils.uniformLocation(getProgramHandle(), "uTextureUnit")
    private val positionHandle: Int =
        GlUtils.attributeLocation(getProgramHandle(), "aConfettiPosition")

    // Only x and y are read, as two floats at offset 0; GL fills the shader's vec4 with z 0 and w
    // 1, and the stride lets each vertex carry extra data after its position.
    override fun bind(vertexDef: VertexDefinition, vertexBufferHandle: Int) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferHandle)
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(
            positionHandle,
            2,
            GLES20.GL_FLOAT,
            false,
            vertexDef.getStride(),
            0
        )
    }

    // Converts a packed ARGB int to the 0..1 floats GL expects; a channel of 255 becomes 1.0.
    fun setColor(color: Int) {
        GLES20.glUniform4f(
            colorHandle,
            Color.red(color) / 255.0f,
            Color.green(color) / 255.0f,
            Color.blue(color) / 255.0f,
            Color.alpha(color) / 255.0f
        )
    }

    // All four matrices are uploaded column-major without transposing, which GLES 2 requires.
    fun setTransforms(matrix: FloatArray, txt1MatrixLocation: FloatArray, txt2MatrixLocation: FloatArray, txt3MatrixLocation: FloatArray) {
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0)
        GLES20.glUniformMatrix4fv(txt1TransformHandle, 1, false, txt1MatrixLocation, 0)
        GLES20.glUniformMatrix4fv(txt2TransformHandle, 1, false, txt2MatrixLocation, 0)
        GLES20.glUniformMatrix4fv(txt3TransformHandle, 1, false, txt3MatrixLocation, 0)
    }

    // Binds to the currently active texture unit while pointing the sampler at unit 0, so unit 0
    // must be active.
    fun bindTexture(textureId: Int) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(textureHandle, 0)
    }

    fun getPositionHandle() = positionHandle

    // Reverses bind so the next program starts without this buffer or attribute enabled.
    override fun unbind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glDisableVertexAttribArray(positionHandle)
    }
}
