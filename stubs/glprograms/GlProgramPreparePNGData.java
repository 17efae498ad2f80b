// Stand-in for the IMG.LY SDK's PNG preparation program (glprograms.GlProgramPreparePNGData), which is not served:
// renders a tile in the byte order of PNG rows; keeps its input, draws nothing.
package glprograms;

import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.textures.GlTexture;

public class GlProgramPreparePNGData extends GlProgram {
    @Override
    public void onHandlesInvalid() {
    }

    /** Uses the program. */
    public void prepare() {
        x();
    }

    /** Draws the tile with the program. */
    public void setInput(GlTexture texture) {
        w(texture.isExternalTexture());
        setUniform("u_image", texture);
        g();
    }

    public void release() {
        setUniform("u_image", null);
    }
}
