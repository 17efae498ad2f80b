/*
 * Adjusts tone and colour in one fragment pass. After undoing premultiplied alpha it applies, in
 * order, a warming filter, gamma, shadow and highlight changes driven by HSL lightness, a colour
 * matrix with offset, and a remap of the black and white points, then premultiplies again. Each
 * stage except the matrix is skipped when its uniforms hold neutral values, so an unchanged image
 * also needs an identity matrix and a zero offset. Setters write to the program in use, with
 * locations cached in fields and cleared by onHandlesInvalid.
 */
package app.shader;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

public abstract class ToneProgram extends GlProgram {
    /**
     * -1 marks a location not yet fetched; every setter below fills its own field on its first
     * call.
     */
    private int imageLocation = -1;
    private int blacksLocation = -1;
    private int gammaLocation = -1;
    private int highlightsLocation = -1;
    private int shadowsLocation = -1;
    private int temperatureLocation = -1;
    private int whitesLocation = -1;
    private int colorMatrixLocation = -1;
    private int colorOffsetLocation = -1;

    @Override
    public void onHandlesInvalid() {
        // Clearing all nine cached locations forces fresh getLocation calls on each setter's next
        // use.
        imageLocation = -1;
        blacksLocation = -1;
        gammaLocation = -1;
        highlightsLocation = -1;
        shadowsLocation = -1;
        temperatureLocation = -1;
        whitesLocation = -1;
        colorMatrixLocation = -1;
        colorOffsetLocation = -1;
    }

    public ToneProgram() {
        // The warm filter is an overlay blend: channels under 0.5 become 2·c·f and the rest become
        // 1 − 2(1−c)(1−f). Because tint is the constant 0, the YIQ round trip only clamps its
        // third component. calculateLuminance returns (max + min) / 2 of the channels, so (0.8,
        // 0.4, 0.2) gives 0.5. shadowAndHighlight divides by that luminance with an EPSILON floor,
        // so black pixels avoid division by zero.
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
                "varying vec2 v_texCoord;\n" +
                "uniform #INPUT_TYPE u_image;\n" +
                "\n" +
                "uniform float u_blacks;\n" +
                "uniform float u_whites;\n" +
                "uniform float u_temperature;\n" +
                "\n" +
                "uniform float u_gamma;\n" +
                "uniform float u_shadows;\n" +
                "uniform float u_highlights;\n" +
                "\n" +
                "uniform mat4 u_colorMatrix;\n" +
                "uniform vec4 u_colorOffset;\n" +
                "\n" +
                "const float EPSILON = 0.0000001;\n" +
                "\n" +
                "const mediump vec3 warmFilter = vec3(0.93, 0.54, 0.0);\n" +
                "const mediump mat3 RGBtoYIQ = mat3(0.299, 0.587, 0.114, 0.596, -0.274, -0.322, 0.212, -0.523, 0.311);\n" +
                "const mediump mat3 YIQtoRGB = mat3(1.0, 0.956, 0.621, 1.0, -0.272, -0.647, 1.0, -1.105, 1.702);\n" +
                "\n" +
                "vec3 map(vec3 x, float in_min, float in_max, float out_min, float out_max) {\n" +
                "  return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;\n" +
                "}\n" +
                "\n" +
                "const float tint = 0.0;\n" +
                "vec4 temprature(vec4 color) {\n" +
                "\n" +
                "  vec3 yiq = RGBtoYIQ * color.rgb;\n" +
                "  yiq.b = clamp(yiq.b + tint * 0.5226 * 0.1, -0.5226, 0.5226);\n" +
                "\n" +
                "  vec3 rgb = YIQtoRGB * yiq;\n" +
                "  vec3 processed = mix(\n" +
                "    (1.0 - 2.0 * (1.0 - rgb) * (1.0 - warmFilter)),\n" +
                "    (2.0 * rgb * warmFilter),\n" +
                "    vec3(rgb.r < 0.5, rgb.g < 0.5, rgb.b < 0.5)\n" +
                "  );\n" +
                "\n" +
                "  return vec4(mix(rgb, processed, u_temperature), color.a);\n" +
                "}\n" +
                "\n" +
                "\n" +
                "float calculateLuminance(vec3 rgb) {\n" +
                "    // This is the luminance calculation part of the RGB to HSL formular.\n" +
                "    vec4 p = mix(\n" +
                "        vec4(rgb.gb, 0.0, -1.0 / 3.0),\n" +
                "        vec4(rgb.bg, -1.0, 2.0 / 3.0),\n" +
                "        vec4(rgb.g < rgb.b)\n" +
                "    );\n" +
                "\n" +
                "    vec4 q = mix(\n" +
                "        vec4(rgb.r, p.yzx),\n" +
                "        vec4(p.xyw, rgb.r),\n" +
                "        vec4(rgb.r < p.x)\n" +
                "    );\n" +
                "\n" +
                "    float croma = q.x - min(q.w, q.y);\n" +
                "    float luminance = q.x - croma * 0.5;\n" +
                "    return luminance;\n" +
                "}\n" +
                "\n" +
                "vec4 shadowAndHighlight(vec4 color) {\n" +
                "  // Apply shadows and highlights\n" +
                "  float luminance = calculateLuminance(color.rgb);\n" +
                "  float shadow = u_shadows >= 0.0\n" +
                "    ? clamp(\n" +
                "            pow(luminance, 1.0 / (u_shadows + 1.0))\n" +
                "          + pow(luminance, 2.0 / (u_shadows + 1.0))  * -0.76\n" +
                "          - luminance\n" +
                "    , 0.0, max(u_shadows, 1.0))\n" +
                "    : -clamp(\n" +
                "            pow(luminance, 1.0 / (-u_shadows + 1.0))\n" +
                "          + pow(luminance, 2.0 / (-u_shadows + 1.0)) * -0.76\n" +
                "          - luminance\n" +
                "    , 0.0, max(-u_shadows, 1.0));\n" +
                "\n" +
                "  float highlight = u_highlights < 0.0\n" +
                "    ? clamp(\n" +
                "          1.0\n" +
                "          - pow(1.0 - luminance, 1.0 / (1.0 - u_highlights))\n" +
                "          - pow(1.0 - luminance, 2.0 / (1.0 - u_highlights)) * -0.8\n" +
                "          - luminance\n" +
                "     , -1.0, 0.0)\n" +
                "    : -clamp(\n" +
                "          1.0\n" +
                "          - pow(1.0 - luminance, 1.0 / (1.0 + u_highlights))\n" +
                "          - pow(1.0 - luminance, 2.0 / (1.0 + u_highlights)) * -0.8\n" +
                "          - luminance\n" +
                "     , -1.0, 0.0);\n" +
                "\n" +
                "  // Bright color need more contrast and dark color need more brightness.\n" +
                "  // This is to keep saturatation because the color information of a dark colors is lost.\n" +
                "  float shadowContrast   = shadow * luminance * luminance;\n" +
                "  float shadowBrightness = shadow - shadowContrast;\n" +
                "  color.rgb = clamp((luminance + highlight + shadowContrast) * ((color.rgb + shadowBrightness) / max(luminance, EPSILON)), 0.0, 1.0);\n" +
                "  return color;\n" +
                "}\n" +
                "\n" +
                "void main() {\n" +
                "\n" +
                "  vec4 color = clamp(texture2D(u_image, v_texCoord), 0.0, 1.0);\n" +
                "  color.rgb /= max(color.a, EPSILON); // Revert premultiplied alpha\n" +
                "\n" +
                "  // Apply Temperature\n" +
                "  if (u_temperature != 0.0) {\n" +
                "    color = temprature(color);\n" +
                "  }\n" +
                "\n" +
                "  // Apply gamma\n" +
                "  if (u_gamma != 1.0) {\n" +
                "    color.rgb = pow(color.rgb, vec3(1.0 / max(u_gamma, EPSILON)));\n" +
                "  }\n" +
                "\n" +
                "  // Apply shadows and highlights\n" +
                "  if (u_shadows != 0.0 || u_highlights != 0.0) {\n" +
                "    color = shadowAndHighlight(color);\n" +
                "  }\n" +
                "\n" +
                "  // Apply Color Matrix\n" +
                "  color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);\n" +
                "\n" +
                "  // Apply whites and blacks\n" +
                "  if (u_whites != 0.0 || u_blacks != 0.0) {\n" +
                "    color.rgb = clamp(map(color.rgb, 0.0, 1.0, u_blacks / 2.0, 1.0 + u_whites / 2.0), 0.0, 1.0);\n" +
                "  }\n" +
                "\n" +
                "  color.rgb *= color.a; // Do premultiplie alpha\n" +
                "\n" +
                "  gl_FragColor = color;\n" +
                "}"));
    }

    /**
     * The remap takes 0..1 to blacks/2..1+whites/2. With blacks 0.2 and whites 0 the result is 0.1
     * + 0.9c, so 0 becomes 0.1 while 1 stays 1.
     */
    public void setBlacks(float number) {
        if (blacksLocation == -1) {
            blacksLocation = getLocation("u_blacks");
        }
        GLES20.glUniform1f(blacksLocation, number);
    }

    /**
     * Each channel is raised to 1/gamma, with gamma floored at EPSILON. Gamma 2 turns 0.25 into
     * 0.5, and exactly 1 skips the step.
     */
    public void setGamma(float number) {
        if (gammaLocation == -1) {
            gammaLocation = getLocation("u_gamma");
        }
        GLES20.glUniform1f(gammaLocation, number);
    }

    /**
     * Negative values give a highlight term between −1 and 0, and other values give one between 0
     * and 1. The term is added to the luminance that scales the colour, and zero here plus zero
     * shadows skips the whole stage.
     */
    public void setHighlights(float number) {
        if (highlightsLocation == -1) {
            highlightsLocation = getLocation("u_highlights");
        }
        GLES20.glUniform1f(highlightsLocation, number);
    }

    /**
     * The shader clamps samples from unit 0 to 0..1 before undoing premultiplied alpha.
     */
    public void bindImageTexture(GlTexture glTexture) {
        if (imageLocation == -1) {
            imageLocation = getLocation("u_image");
        }
        glTexture.bindTexture(imageLocation, GLES20.GL_TEXTURE0);
    }

    /**
     * For non-negative values the shadow term is clamped to 0..max(shadows, 1); negative values
     * mirror it below zero. It splits into shadowContrast = shadow·L² and the remainder, which is
     * added to the colour, so dark pixels mostly gain brightness.
     */
    public void setShadows(float number) {
        if (shadowsLocation == -1) {
            shadowsLocation = getLocation("u_shadows");
        }
        GLES20.glUniform1f(shadowsLocation, number);
    }

    /**
     * Blend weight between the colour and its warm-filtered version: 1 gives the filtered colour
     * and 0 skips the step. Values outside 0..1 push past either end, so negative ones move away
     * from the warm look.
     */
    public void setTemperature(float number) {
        if (temperatureLocation == -1) {
            temperatureLocation = getLocation("u_temperature");
        }
        GLES20.glUniform1f(temperatureLocation, number);
    }

    /**
     * Raises the top of the remap: whites 0.4 gives 1.2c, so 0.5 becomes 0.6 and 1 becomes 1.2,
     * which the clamp returns to 1.
     */
    public void setWhites(float number) {
        if (whitesLocation == -1) {
            whitesLocation = getLocation("u_whites");
        }
        GLES20.glUniform1f(whitesLocation, number);
    }

    /**
     * Column-major and untransposed, so output channel i is the dot product of the colour with
     * elements 4i to 4i+3. It is applied to unpremultiplied colour after shadows and before the
     * black and white remap.
     */
    public void setColorMatrix(float[] matrix) {
        if (colorMatrixLocation == -1) {
            colorMatrixLocation = getLocation("u_colorMatrix");
        }
        GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, matrix, 0);
    }

    /**
     * Added after the matrix and before the clamp to 0..1; (0, 0, 0, 0) adds nothing.
     */
    public void setColorOffset(float f, float f2, float f3, float f4) {
        if (colorOffsetLocation == -1) {
            colorOffsetLocation = getLocation("u_colorOffset");
        }
        GLES20.glUniform4f(colorOffsetLocation, f, f2, f3, f4);
    }
}
