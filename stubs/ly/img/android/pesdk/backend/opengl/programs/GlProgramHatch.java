// Stand-in for GlProgramHatch (ly.img.android.pesdk.backend.opengl.programs) of the IMG.LY SDK, which is not served:
// the cross-hatch filter over an image of a given size; keeps the values, draws nothing.
package ly.img.android.pesdk.backend.opengl.programs;

import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.textures.GlTexture;

public class GlProgramHatch extends GlProgram {
    @Override
    public void onHandlesInvalid() {
    }

    public void z(float hatchScale) {
        setUniform("u_hatchScale", hatchScale);
    }

    public void C(int width) {
        setUniform("u_width", width);
    }

    public void A(int height) {
        setUniform("u_height", height);
    }

    public void B(GlTexture image) {
        setUniform("u_image", image);
    }
}
