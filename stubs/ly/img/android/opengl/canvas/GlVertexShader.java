// Stand-in for the vertex shader class (ly.img.android.opengl.canvas.GlVertexShader) of the IMG.LY SDK, which is not served: the
// GLSL source of a vertex shader.
package ly.img.android.opengl.canvas;

public class GlVertexShader {
    private final String source;

    public GlVertexShader(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
