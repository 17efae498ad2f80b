// Stand-in for GlProgramShiftOrderAndConvertToYUV (ly.img.android.opengl.programs) of the IMG.LY SDK, which is not
// served: renders a tile as YUV in the byte order the JPEG encoder reads; keeps its input, draws nothing.
package ly.img.android.opengl.programs;

import ly.img.android.opengl.textures.GlTexture;

public class GlProgramShiftOrderAndConvertToYUV extends GlProgramShapeDraw {
    public void prepare() {
        x();
    }

    public void setInput(GlTexture texture) {
        setTexture(texture);
        g();
    }

    public void release() {
        setUniform("u_image", null);
    }
}
