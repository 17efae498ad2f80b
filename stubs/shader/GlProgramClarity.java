// Stand-in for the IMG.LY SDK's clarity program (shader.GlProgramClarity), which is not served: the project's clarity
// shader (app.shader.ClarityProgram) under the names its callers use.
package shader;

import android.graphics.ColorMatrix;

import app.shader.ClarityProgram;
import ly.img.android.opengl.textures.GlTexture;

public class GlProgramClarity extends ClarityProgram {
    public void C(GlTexture image) {
        w(image.isExternalTexture());
        bindImageTexture(image);
    }

    public void D(float pixelWidth, float pixelHeight) {
        setPixelDimension(pixelWidth, pixelHeight);
    }

    public void z(float clarity) {
        setClarity(clarity);
    }

    public void E(ColorMatrix colorMatrix) {
        float[] m = colorMatrix.getArray();
        setColorMatrix(GlColorMatrix.matrix(m));
        float[] o = GlColorMatrix.offset(m);
        setColorOffset(o[0], o[1], o[2], o[3]);
    }
}
