// Stand-in for the fragment shader class (ly.img.android.opengl.canvas.GlFragmentShader) of the IMG.LY SDK, which is not served: the
// GLSL source of a fragment shader, where #INPUT_TYPE stands for the input image's sampler type.
package ly.img.android.opengl.canvas;

public class GlFragmentShader {
    private final String source;

    public GlFragmentShader(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    /** The source for a 2D (sampler2D) or an external (samplerExternalOES) input image. */
    public String sourceFor(boolean external) {
        return source.replace("#INPUT_TYPE", external ? "samplerExternalOES" : "sampler2D");
    }
}
