/*
 * Stamps a texture as a square brush tip. Each drawn vertex becomes a point sprite whose pixel
 * size is set by setBrushSize, and each fragment samples the bound image at its spot inside that
 * sprite and scales the sample by the step alpha. Uniform locations are fetched on first use and
 * cached, and onHandlesInvalid clears the cache. The setters act on whichever program is in use,
 * as every glUniform call does.
 */
package app.shader;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

public abstract class BrushProgram extends GlProgram {
    /**
     * -1 marks a location not yet fetched; the two fields below follow the same rule.
     */
    private int brushSizeLocation = -1;
    private int stepAlphaLocation = -1;
    private int imageLocation = -1;

    @Override
    public void onHandlesInvalid() {
        brushSizeLocation = -1;
        stepAlphaLocation = -1;
        imageLocation = -1;
    }

    public BrushProgram() {
        // Only a_position.xy is read, so positions must already be in clip space. Scaling all four
        // channels by u_stepAlpha keeps premultiplied colour consistent: 0.25 turns (0.8, 0.4, 0,
        // 0.8) into (0.2, 0.1, 0, 0.2).
        super(new GlVertexShader("" +
                "uniform float u_brushSize;\n" +
                "attribute vec4 a_position;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = vec4(a_position.xy, 0.0, 1.0);\n" +
                "    gl_PointSize = u_brushSize;\n" +
                "}"), new GlFragmentShader("" +
                "precision mediump float;\n" +
                "\n" +
                "uniform mediump #INPUT_TYPE u_image;\n" +
                "uniform float u_stepAlpha;\n" +
                "\n" +
                "const float EPSILON = 0.0000001;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 faceColor = texture2D(u_image, gl_PointCoord);\n" +
                "    gl_FragColor = faceColor * u_stepAlpha;\n" +
                "}"));
    }

    public void setBrushSize(float number) {
        if (brushSizeLocation == -1) {
            brushSizeLocation = getLocation("u_brushSize");
        }
        GLES20.glUniform1f(brushSizeLocation, number);
    }

    public void setStepAlpha(float number) {
        if (stepAlphaLocation == -1) {
            stepAlphaLocation = getLocation("u_stepAlpha");
        }
        GLES20.glUniform1f(stepAlphaLocation, number);
    }

    public void bindImageTexture(GlTexture glTexture) {
        if (imageLocation == -1) {
            imageLocation = getLocation("u_image");
        }
        glTexture.bindTexture(imageLocation, GLES20.GL_TEXTURE0);
    }

}
