// Stand-in for GlProgramDuoTone (ly.img.android.pesdk.backend.opengl.programs) of the IMG.LY SDK, which is not served:
// maps the image's luminance between a dark and a light color; keeps the values, draws nothing.
package ly.img.android.pesdk.backend.opengl.programs;

import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.textures.GlTexture;

public class GlProgramDuoTone extends GlProgram {
    @Override
    public void onHandlesInvalid() {
    }

    public void A(GlTexture image) {
        setUniform("u_image", image);
    }

    public void B(float intensity) {
        setUniform("u_intensity", intensity);
    }

    public void D(int darkColor) {
        setUniform("u_darkColor", darkColor);
    }

    public void E(int lightColor) {
        setUniform("u_lightColor", lightColor);
    }
}
