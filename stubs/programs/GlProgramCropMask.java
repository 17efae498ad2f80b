// Stand-in for the IMG.LY SDK's crop mask program (programs.GlProgramCropMask), which is not served: draws the image
// with a round crop mask (center, radius) over a frame of a given resolution; keeps the values, draws nothing.
package programs;

import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.textures.GlTexture;

public class GlProgramCropMask extends GlProgram {
    @Override
    public void onHandlesInvalid() {
    }

    public void A(float alpha) {
        setUniform("u_alpha", alpha);
    }

    public void C(GlTexture image) {
        setUniform("u_image", image);
    }

    public void D(float radius) {
        setUniform("u_radius", radius);
    }

    public void F(float centerX, float centerY) {
        setUniform("u_center", new float[]{centerX, centerY});
    }

    public void H(float width, float height) {
        setUniform("u_resolution", new float[]{width, height});
    }

    public void H(int width, int height) {
        H((float) width, (float) height);
    }

    public void I(float rotation) {
        setUniform("u_rotation", rotation);
    }

    public void I(boolean enabled) {
        setUniform("u_rotation", enabled);
    }
}
