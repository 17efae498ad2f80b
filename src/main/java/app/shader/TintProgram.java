/*
 * Multiplies each sampled texel of the image, channel by channel, by one RGBA colour given to
 * setColor. The image is bound to texture unit 0. Both uniform locations are fetched on first use
 * and cached until onHandlesInvalid resets them.
 */
package app.shader;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

public abstract class TintProgram extends GlProgram {
    /**
     * -1 means not fetched yet; colorLocation follows the same rule.
     */
    private int imageLocation = -1;
    private int colorLocation = -1;

    public TintProgram() {
        super(new GlVertexShader("" +
                "attribute vec4 a_position;\n" +
                "attribute vec4 a_texCoord;\n" +
                "\n" +
                "varying highp vec2 v_texCoord;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = a_position;\n" +
                "    v_texCoord = a_texCoord.xy;\n" +
                "}"), new GlFragmentShader("" +
                "precision mediump float;\n" +
                "\n" +
                "varying mediump vec2 v_texCoord;\n" +
                "uniform mediump #INPUT_TYPE u_image;\n" +
                "\n" +
                "uniform vec4 u_color;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(u_image, v_texCoord) * u_color;\n" +
                "}"));
    }

    @Override
    public void onHandlesInvalid() {
        this.imageLocation = -1;
        this.colorLocation = -1;
    }

    public void bindImageTexture(GlTexture glTexture) {
        if (this.imageLocation == -1) {
            this.imageLocation = getLocation("u_image");
        }
        glTexture.bindTexture(this.imageLocation, GLES20.GL_TEXTURE0);
    }

    /**
     * Arguments are red, green, blue and alpha factors. (1, 1, 1, 1) leaves the image unchanged,
     * and (1, 1, 1, 0.5) halves all four channels, which fades a premultiplied image evenly.
     */
    public void setColor(float f, float f2, float f3, float f4) {
        if (this.colorLocation == -1) {
            this.colorLocation = getLocation("u_color");
        }
        GLES20.glUniform4f(this.colorLocation, f, f2, f3, f4);
    }
}
