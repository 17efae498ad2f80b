/*
 * Holds GLSL ES sources for a textured, tinted quad: vertices are transformed by u_Matrix with aUV
 * passed on, and fragments sample uTextureUnit at the UV clamped to 0–1, times uColor.
 */
package app.media4

object ShaderSources {

    private val VERTEX_SHADER =
            """
    uniform mat4 u_Matrix;
    attribute vec4 aConfettiPosition;
    attribute vec2 aUV;
    varying vec2 vPos;
    void main()
    {
        gl_Position = u_Matrix * aConfettiPosition;
        vPos = aUV;
    }"""

    private val FRAGMENT_SHADER =
            """
    precision mediump float;
    uniform vec4 uColor;
    uniform sampler2D uTextureUnit;
    varying vec2 vPos;
    void main()
    {
        vec4 map = texture2D( uTextureUnit, clamp( vPos, 0.0, 1.0 ) );
        gl_FragColor = map * uColor;
     }"""

    fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }

    fun getVertexShader(): String {
        return VERTEX_SHADER
    }
}
