// Stand-in for GlProgramShapeDraw (ly.img.android.opengl.programs) of the IMG.LY SDK, which is not served: the program
// that draws a texture onto a shape. It keeps the texture it was given; it draws nothing.
package ly.img.android.opengl.programs;

import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.textures.GlTexture;

public class GlProgramShapeDraw extends GlProgram {
    private GlTexture texture;

    @Override
    public void onHandlesInvalid() {
    }

    public void setUniformImage(GlTexture texture) {
        this.texture = texture;
        setUniform("u_image", texture);
    }

    public void setTexture(GlTexture texture) {
        setUniformImage(texture);
    }

    public void setImage(GlTexture texture) {
        setUniformImage(texture);
    }

    /** Binds the source texture and draws it. */
    public void drawTextureBindSource(GlTexture source) {
        setUniformImage(source);
        g();
    }

    public GlTexture getTexture() {
        return texture;
    }

    /** Uses the program. */
    public void useProgram() {
        x();
    }

    public void bind() {
        x();
    }

    /** Draws the texture over the whole viewport. */
    public void blit() {
        g();
    }

    public void blitToViewPort() {
        g();
    }

    public void render() {
        g();
    }
}
