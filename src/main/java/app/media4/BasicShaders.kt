package app.media4

/**
 * Holds one shader pair. The vertex shader transforms each position, forces w to 1 so no
 * perspective divide happens, and passes the UVs on. The fragment shader blends between uColor and
 * the texture-tinted uDotColor.
 */
object BasicShaders {
    private val vertexShader =
        """
    uniform mat4 u_Matrix;
    attribute vec4 aConfettiPosition;
    attribute vec2 aUV;
    varying vec2 vPos;
    void main()
    {
        gl_Position = u_Matrix * aConfettiPosition;
        gl_Position.w = 1.0;
        vPos = aUV;
    }"""

    /**
     * The texture's alpha is the blend weight: where alpha is 0 the fragment is pure uColor, and
     * where alpha is 1 it is uDotColor multiplied by the texel.
     */
    private val fragmentShader =
        """
    precision mediump float;
    uniform vec4 uColor;
    uniform vec4 uDotColor;
    uniform sampler2D uTextureUnit;
    varying vec2 vPos;
    void main()
    {
        vec4 map = texture2D( uTextureUnit, vPos );
        gl_FragColor = mix( uColor, uDotColor * map, map.a );
     }"""

    fun getFragmentShader(): String = fragmentShader
    fun getVertexShader(): String = vertexShader
}
