/*
 * Sharpens detail and lifts exposure in the mid-tones in one fragment pass, then applies a colour
 * matrix and offset. Each pixel is compared with the 3×3 box average of itself and its eight
 * neighbours. That difference is scaled by the clarity value and a mid-tone mask, the same mask
 * raises exposure, and the result goes through the matrix. Callers bind the image to unit 0 and
 * set clarity, pixel dimension, matrix and offset while this program is in use. Locations are
 * cached per uniform and cleared by onHandlesInvalid.
 */
package app.shader;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

public abstract class ClarityProgram extends GlProgram {
    /**
     * -1 means the location has not been fetched yet; each setter fills its own field on its first
     * call.
     */
    private int imageLocation = -1;
    private int clarityLocation = -1;
    private int colorMatrixLocation = -1;
    private int pixelDimensionLocation = -1;
    private int colorOffsetLocation = -1;

    public ClarityProgram() {
        // The neighbour offsets come straight from u_pixelDimension, so a wrong value averages
        // over the wrong distance. The sharpening term is clamped to 0..10 before it is added, so
        // it can only raise channel values. With clarity 1 and a full mask, exposure multiplies
        // RGB by pow(2, 0.27) ≈ 1.21. Alpha is undone before the mask and matrix and reapplied at
        // the end.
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
                "// Input Image with config WRAP_S and WRAP_T: CLAMP_TO_EDGE\n" +
                "uniform #INPUT_TYPE u_image;\n" +
                "\n" +
                "// Size of one pixel == vec2(1.0 / u_image.width, 1.0 / u_image.height)\n" +
                "uniform vec2 u_pixelDimension;\n" +
                "\n" +
                "// Range (-1.0 - 1.0)\n" +
                "uniform float u_clarity;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "uniform mat4 u_colorMatrix;\n" +
                "uniform vec4 u_colorOffset;\n" +
                "\n" +
                "const float EPSILON = 0.000001;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(u_image, v_texCoord);\n" +
                "\n" +
                "    vec4 mergedColor = color;\n" +
                "    mergedColor += texture2D(u_image, v_texCoord + vec2(-u_pixelDimension.x, -u_pixelDimension.y));\n" +
                "    mergedColor += texture2D(u_image, v_texCoord + vec2(-u_pixelDimension.x,                 0.0));\n" +
                "    mergedColor += texture2D(u_image, v_texCoord + vec2(-u_pixelDimension.x,  u_pixelDimension.y));\n" +
                "\n" +
                "    mergedColor += texture2D(u_image, v_texCoord + vec2(                0.0, -u_pixelDimension.y));\n" +
                "    mergedColor += texture2D(u_image, v_texCoord + vec2(                0.0,  u_pixelDimension.y));\n" +
                "\n" +
                "    mergedColor += texture2D(u_image, v_texCoord + vec2( u_pixelDimension.x, -u_pixelDimension.y));\n" +
                "    mergedColor += texture2D(u_image, v_texCoord + vec2( u_pixelDimension.x,                 0.0));\n" +
                "    mergedColor += texture2D(u_image, v_texCoord + vec2( u_pixelDimension.x,  u_pixelDimension.y));\n" +
                "\n" +
                "    mergedColor /= 9.0;\n" +
                "\n" +
                "    color.rgb /= max(color.a, EPSILON);       // Revert premultiplied alpha\n" +
                "    mergedColor.rgb /= max(mergedColor.a, EPSILON); // Revert premultiplied alpha\n" +
                "\n" +
                "    float grayValue = clamp(color.r * 0.3 + color.g * 0.59 + color.b * 0.1, 0.111111, 0.999999);\n" +
                "    // 1.0 and 0.0 result in white not black, therefore we clamp\n" +
                "\n" +
                "    // Here we create a function that will map values below 0.1 to 0. Values above 0.2 will be mapped to 1,\n" +
                "    // and for values between 0.1 and 0.2 it will produce a gradient.\n" +
                "    // The funtion is mirror at 0.5, meaning values between 0.8 and 0.9 will result in a decending gradient.\n" +
                "    // And values above 0.9 will be mapped to 0.\n" +
                "    float frequenceFactor = min(smoothstep(1.0 - grayValue, 0.0, 0.11), smoothstep(grayValue, 0.0, 0.11));\n" +
                "\n" +
                "    // here we apply the high pass filter. Its strength is determined by the uniform ,\n" +
                "    // and the frequence factor. That means the only the mid tones are affected by this filter.\n" +
                "    // Clarity input is ranging from -1 to 1. But we want to strengthen the effect.\n" +
                "    // Therefore we see this little magic number '3.7'.\n" +
                "    color = clamp(color + clamp((color - mergedColor) * u_clarity * 3.7 * frequenceFactor, 0.0, 10.0), 0.0, 1.0);\n" +
                "\n" +
                "    // apply exposure but only to the mid tones.\n" +
                "    color.rgb = color.rgb * pow(2.0, u_clarity * 0.27 * frequenceFactor);\n" +
                "\n" +
                "    // apply contrast and desaturation matrix\n" +
                "\n" +
                "\n" +
                "    color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);\n" +
                "\n" +
                "    color.rgb *= color.a; // Do premultiplie alpha\n" +
                "\n" +
                "    gl_FragColor = clamp(color, 0.0, 1.0);\n" +
                "}"));
    }

    @Override
    public void onHandlesInvalid() {
        // Resetting every cached location makes the next setter call ask getLocation again rather
        // than reuse a stale value.
        imageLocation = -1;
        clarityLocation = -1;
        colorMatrixLocation = -1;
        pixelDimensionLocation = -1;
        colorOffsetLocation = -1;
    }

    /**
     * Sets u_clarity, which the shader multiplies by 3.7 for the high-pass term and by 0.27 for
     * the exposure exponent. A value of 0 leaves only the colour matrix step with any effect.
     */
    public void setClarity(float number) {
        if (clarityLocation == -1) {
            clarityLocation = getLocation("u_clarity");
        }
        GLES20.glUniform1f(clarityLocation, number);
    }

    /**
     * Reads 16 floats from index 0 without transposing, so the array is taken column-major. The
     * shader multiplies the colour as a row vector on the left. Output channel i is therefore the
     * dot product of the RGBA colour with elements 4i to 4i+3; elements 0 to 3 give red.
     */
    public void setColorMatrix(float[] matrix) {
        if (colorMatrixLocation == -1) {
            colorMatrixLocation = getLocation("u_colorMatrix");
        }
        GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, matrix, 0);
    }

    /**
     * The four values are added to RGBA after the matrix and before the clamp to 0..1, while
     * colour is still unpremultiplied.
     */
    public void setColorOffset(float f, float f2, float f3, float f4) {
        if (colorOffsetLocation == -1) {
            colorOffsetLocation = getLocation("u_colorOffset");
        }
        GLES20.glUniform4f(colorOffsetLocation, f, f2, f3, f4);
    }

    public void bindImageTexture(GlTexture texture) {
        if (imageLocation == -1) {
            imageLocation = getLocation("u_image");
        }
        // Unit 0 is the only texture unit this program samples.
        texture.bindTexture(imageLocation, GLES20.GL_TEXTURE0);
    }

    /**
     * Expects the size of one texel in texture coordinates, 1/width and 1/height. A 1000×500 image
     * gives (0.001, 0.002).
     */
    public void setPixelDimension(float f, float f2) {
        if (pixelDimensionLocation == -1) {
            pixelDimensionLocation = getLocation("u_pixelDimension");
        }
        GLES20.glUniform2f(pixelDimensionLocation, f, f2);
    }
}
