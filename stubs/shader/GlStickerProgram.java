// Stand-in for the IMG.LY SDK's sticker program (shader.GlStickerProgram), which is not served: draws a sticker
// texture with an optional mask, color filter and background; keeps the values, draws nothing.
package shader;

import android.graphics.ColorMatrix;

import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlTexture;

public class GlStickerProgram extends GlProgramShapeDraw {
    public void setUseExternalTexture(boolean external) {
        w(external);
    }

    public void setBlending(boolean blending) {
        setUniform("blending", blending);
    }

    public void setUniformMask(GlTexture mask) {
        setUniform("u_mask", mask);
    }

    public void setUseMask(int useMask) {
        setUniform("u_useMask", useMask);
    }

    public void setColorFilter(ColorMatrix colorFilter) {
        setUniform("u_colorFilter", colorFilter);
    }

    public void setColorFilter(float[] colorFilter) {
        setUniform("u_colorFilter", colorFilter);
    }

    public void setColorFilter(int color) {
        setUniform("u_colorFilter", color);
    }

    public void setBackgroundColor(float[] rgba) {
        setUniform("u_backgroundColor", rgba);
    }

    public void setAspectRatio(float aspectRatio) {
        setUniform("u_aspectRatio", aspectRatio);
    }

    /** Center and size of the visible stage, as fractions of the output. */
    public void setPosition(float x, float y, float width, float height) {
        setUniform("u_position", new float[]{x, y, width, height});
    }
}
