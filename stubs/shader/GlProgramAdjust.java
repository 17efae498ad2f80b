// Stand-in for the IMG.LY SDK's color adjustment program (shader.GlProgramAdjust), which is not served: the project's
// tone shader (app.shader.ToneProgram) under the names its callers use.
package shader;

import android.graphics.ColorMatrix;

import app.shader.ToneProgram;
import ly.img.android.opengl.textures.GlTexture;

public class GlProgramAdjust extends ToneProgram {
    public void z(float blacks) {
        setBlacks(blacks);
    }

    public void C(float gamma) {
        setGamma(gamma);
    }

    public void D(float highlights) {
        setHighlights(highlights);
    }

    public void E(GlTexture image) {
        w(image.isExternalTexture());
        bindImageTexture(image);
    }

    public void F(float shadows) {
        setShadows(shadows);
    }

    public void G(float temperature) {
        setTemperature(temperature);
    }

    public void H(float whites) {
        setWhites(whites);
    }

    public void I(ColorMatrix colorMatrix) {
        float[] m = colorMatrix.getArray();
        setColorMatrix(GlColorMatrix.matrix(m));
        float[] o = GlColorMatrix.offset(m);
        setColorOffset(o[0], o[1], o[2], o[3]);
    }
}
