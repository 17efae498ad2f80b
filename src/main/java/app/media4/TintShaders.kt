package app.media4

/**
 * Holds a shader pair that adds uColor's RGB to the texel's RGB and keeps the texel's alpha, so
 * uColor acts as a brightness offset: a texel of 0.5 plus 0.2 gives 0.7, and sums above 1 are
 * clamped when written. Unlike BasicShaders, w is not forced to 1.
 */
object TintShaders {
    private val vertexShader =
        """
    uniform mat4 u_Matrix;
    attribute vec4 aConfettiPosition;
    attribute vec2 aUV;
    varying vec2 vPos;
    void main()
    {
        gl_Position = u_Matrix * aConfettiPosition;
        //vPos = gl_Position.xy;
        vPos = aUV;
    }"""

    private val fragmentShader =
        """
    precision mediump float;
    uniform vec4 uColor;
    uniform sampler2D uTextureUnit;
    varying vec2 vPos;
    void main()
    {
        vec4 map = texture2D( uTextureUnit, clamp( vPos, 0.0, 1.0 ) );
        gl_FragColor.rgb = map.rgb + uColor.rgb;
        gl_FragColor.a = map.a;
     }"""
    fun getFragmentShader(): String = fragmentShader
    fun getVertexShader(): String = vertexShader
}
