// Stand-in for GlProgram3DLut (ly.img.android.pesdk.backend.opengl.programs) of the IMG.LY SDK, which is not served:
// the project's LUT shader (app.shader.LutProgram) under the names its callers use.
package ly.img.android.pesdk.backend.opengl.programs;

import app.shader.LutProgram;
import ly.img.android.opengl.textures.GlTexture;

public class GlProgram3DLut extends LutProgram {
    public void z(float horizontalTileCount) {
        setHTileCount(horizontalTileCount);
    }

    public void A(GlTexture image) {
        bindImageTexture(image);
    }

    public void B(float intensity) {
        setIntensity(intensity);
    }

    public void C(GlTexture lutTexture) {
        bindLutTexture(lutTexture);
    }

    public void D(float textureResolution) {
        setTexRes(textureResolution);
    }

    public void E(float verticalTileCount) {
        setVTileCount(verticalTileCount);
    }
}
