// Stand-in for the vertex shader class (ly.img.android.opengl.canvas.i_2) of the IMG.LY SDK, which is not served: the
// GLSL source of a vertex shader.
package ly.img.android.opengl.canvas;

public class i_2 {
    private final String source;

    public i_2(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
