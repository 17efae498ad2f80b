package app.media4

/**
 * Holds a shader pair that blends the texel toward uColor by uColor's alpha and can fade the
 * centre of the screen. The vertex shader passes the clip-space xy on as the vignette position.
 */
object VignetteShaders {
    private val vertexShader =
        """
    uniform mat4 u_Matrix;
    attribute vec4 aConfettiPosition;
    attribute vec2 aUV;
    varying vec2 vPos;
    varying vec2 vignettePos;
    void main()
    {
        gl_Position = u_Matrix * aConfettiPosition;
        vPos = aUV;
        vignettePos = gl_Position.xy;
    }"""

    /**
     * With the vignette on, alpha rises linearly from 0 at the centre to 1 at uVignetteSize: a
     * size of 0.8 and a distance of 0.4 give 0.5. A size of 0 makes every fragment opaque, and
     * with the vignette off the blended colour keeps its own alpha.
     */
    private val fragmentShader =
        """
    precision mediump float;
    uniform vec4 uColor;
    uniform bool uVignette;
    uniform float uVignetteSize;
    uniform sampler2D uTextureUnit;
    varying vec2 vPos;
    varying vec2 vignettePos;
    void main()
    {
        vec4 map = texture2D( uTextureUnit, clamp( vPos, 0.0, 1.0 ) );
        float distance = length( vignettePos );
        vec4 c = mix( map, uColor, uColor.a );
        if( uVignette )
        {
            gl_FragColor = c;
            if( distance >= uVignetteSize )
            {
                gl_FragColor.a = 1.0;
            }
            else
            {
                gl_FragColor.a = mix( 0.0, 1.0, distance / uVignetteSize );
            }
        }
        else
        {
            gl_FragColor = c;
        }
     }"""

    fun getFragmentShader(): String = fragmentShader
    fun getVertexShader(): String = vertexShader
}
