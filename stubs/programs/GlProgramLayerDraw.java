// Stand-in for the IMG.LY SDK's layer-draw program (programs.GlProgramLayerDraw), which is not served: draws a layer
// texture over a background texture with a blend mode and an intensity; keeps them, draws nothing.
package programs;

import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.constant.BlendMode;

public class GlProgramLayerDraw extends GlProgramShapeDraw {
    public void setIntensity(float intensity) {
        setUniform("u_intensity", intensity);
    }

    public void setBlendMode(BlendMode blendMode) {
        setUniform("u_blendMode", blendMode);
    }

    public void setBackgroundTexture(GlTexture texture) {
        setUniform("u_background", texture);
    }
}
