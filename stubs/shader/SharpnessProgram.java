// Stand-in for the IMG.LY SDK's sharpness program (shader.SharpnessProgram), which is not served: sharpens the input
// image by an amount over one texel; keeps the values, draws nothing.
package shader;

import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.textures.GlTexture;

public class SharpnessProgram extends GlProgram {
    @Override
    public void onHandlesInvalid() {
    }

    public void useProgram() {
        x();
    }

    public void setInputImage(GlTexture texture) {
        w(texture.isExternalTexture());
        setUniform("u_image", texture);
    }

    public void setTexelSize(float width, float height) {
        setUniform("u_texelSize", new float[]{width, height});
    }

    public void setSharpness(float sharpness) {
        setUniform("u_sharpness", sharpness);
    }

    public void render() {
        g();
    }
}
