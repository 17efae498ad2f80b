/*
 * Draws one textured quad per call: either a photo from a 2D texture, with texture coordinates cut
 * from a pixel region, or a video frame from an external texture, using the SurfaceTexture's own
 * transform. The constructor and setFilter turn the chosen filter into a colour matrix and offset
 * held in fields, and every draw uploads these along with the current texture matrix and an alpha
 * clamped to 0..1. Both render methods fill the shared texCoords buffer and texMatrix just before
 * draw reads them, so render calls must not overlap. initPrograms must run with a current GL
 * context before any render call.
 */
package app.media4;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws story frames: photos from 2D textures and video frames from external (SurfaceTexture)
 * textures, through the current filter's colour matrix, blended by the section's alpha while a
 * transition runs. Programs are built by initPrograms on the thread that owns the GL context.
 */
public class TransitionRenderer2 {

    private static final String TAG = "RP-Renderer";

    /**
     * Only the xy of each position is used, scaled per axis by uScale. Texture coordinates pass
     * through uTexMatrix, which is the identity for photos and the SurfaceTexture transform for
     * video.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "uniform vec2 uScale;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = vec4(aPosition.xy * uScale, 0.0, 1.0);\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * Both fragment shaders prepend their own sampler declaration to this body. RGB is extended
     * with w = 1, and setColor leaves the matrix's fourth column as (0, 0, 0, 1), so only
     * uColorOffset shifts the channels. The result is clamped to 0..1, and the texel's own alpha
     * is scaled by uAlpha.
     */
    private static final String FRAGMENT_BODY =
            "varying vec2 vTexCoord;\n" +
            "uniform mat4 uColorMatrix;\n" +
            "uniform vec4 uColorOffset;\n" +
            "uniform float uAlpha;\n" +
            "void main() {\n" +
            "    vec4 c = texture2D(sTexture, vTexCoord);\n" +
            "    vec4 f = clamp(uColorMatrix * vec4(c.rgb, 1.0) + uColorOffset, 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(f.rgb, c.a * uAlpha);\n" +
            "}\n";

    private static final String FRAGMENT_2D =
            "precision mediump float;\nuniform sampler2D sTexture;\n" + FRAGMENT_BODY;

    /**
     * The external-image extension directive has to come first in the source, before the precision
     * statement, for samplerExternalOES to compile.
     */
    private static final String FRAGMENT_EXTERNAL =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\nuniform samplerExternalOES sTexture;\n" + FRAGMENT_BODY;

    /**
     * Corners in clip space ordered bottom-left, bottom-right, top-left, top-right, so a
     * four-vertex triangle strip covers the whole viewport.
     */
    private static final float[] QUAD = {
            -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f
    };

    private RealTimesFilter filter;
    private RealTimesTransition transition;
    /**
     * Column-major 4x4, as glUniformMatrix4fv expects with transpose false. It is written only by
     * setColor and read by every draw.
     */
    private final float[] colorMatrix = new float[16];
    private final float[] colorOffset = new float[4];
    /**
     * Reset to identity for photos or overwritten from the SurfaceTexture for video on each render
     * call, before draw uploads it.
     */
    private final float[] texMatrix = new float[16];
    /**
     * Direct native-order buffers, since glVertexAttribPointer reads client-side vertex data from
     * a direct Buffer. positions is filled once in the constructor; texCoords is filled on each
     * render call.
     */
    private final FloatBuffer positions = floatBuffer(QUAD.length);
    private final FloatBuffer texCoords = floatBuffer(8);
    private Program program2D;
    private Program programExternal;

    public TransitionRenderer2(RealTimesFilter filter, RealTimesTransition transition) {
        this.transition = transition;
        // position(0) rewinds after put, because glVertexAttribPointer reads from the buffer's
        // current position.
        positions.put(QUAD).position(0);
        // Going through setFilter turns a null filter into ORIGINAL and fills the colour matrix
        // before any draw.
        setFilter(filter);
    }

    /**
     * Both programs are compiled and linked here, so the calling thread needs a current GL
     * context, and draw logs and skips any render made before this runs.
     */
    public void initPrograms() {
        program2D = new Program(FRAGMENT_2D);
        programExternal = new Program(FRAGMENT_EXTERNAL);
    }

    /**
     * Returns the shader handle, or 0 after logging the info log and deleting the shader when
     * compilation fails.
     */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            RtLog2.error(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Returns the program handle, or 0 after logging the info log and deleting the program when
     * linking fails.
     */
    public static int linkProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            RtLog2.error(TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /** A texture for a SurfaceTexture to stream video frames into. */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        // The texture is left bound to the external target. Linear filtering is set, along with
        // clamp-to-edge wrapping, the only wrap mode external textures accept.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public RealTimesFilter getFilter() {
        return filter;
    }

    /**
     * Each case passes saturation, the red, green and blue gains, contrast and brightness to
     * setColor, in that order. ORIGINAL and any filter without a case of its own get the identity
     * values.
     */
    public void setFilter(RealTimesFilter filter) {
        this.filter = filter == null ? RealTimesFilter.ORIGINAL : filter;
        switch (this.filter) {
            case LIVELY:          setColor(1.2f, 1f, 1f, 1f, 1.05f, 0f); break;
            case LIVELY_WARM:     setColor(1.2f, 1.08f, 1f, 0.9f, 1.05f, 0f); break;
            case LIVELY_FRESH:    setColor(1.2f, 0.94f, 1.02f, 1.08f, 1.05f, 0f); break;
            case INSTANT:         setColor(0.8f, 1.06f, 1.02f, 0.9f, 0.9f, 0.04f); break;
            case VIBRANT:         setColor(1.5f, 1f, 1f, 1f, 1.1f, 0f); break;
            case NOSTALGIA:       setColor(0.5f, 1.1f, 1f, 0.82f, 0.85f, 0.06f); break;
            case POSTER:          setColor(1.3f, 1f, 1f, 1f, 1.6f, 0f); break;
            case AVANTGARDE:      setColor(0.3f, 0.95f, 1.05f, 1.1f, 1.3f, 0f); break;
            case NIGHT_FALL:      setColor(0.7f, 0.75f, 0.85f, 1.1f, 1.1f, -0.08f); break;
            // Saturation 0 turns every channel into luma, so NOIR, SEPIA and BLACK_AND_WHITE start
            // from grey, and SEPIA's unequal gains then tint it.
            case NOIR:            setColor(0f, 1f, 1f, 1f, 1.5f, 0f); break;
            case SEPIA:           setColor(0f, 1.12f, 0.95f, 0.72f, 1f, 0f); break;
            case BLACK_AND_WHITE: setColor(0f, 1f, 1f, 1f, 1f, 0f); break;
            case AZURE:           setColor(0.6f, 0.85f, 0.98f, 1.2f, 1f, 0f); break;
            case SURREAL:         setColor(1.8f, 1.1f, 0.9f, 1.15f, 1.2f, 0f); break;
            case ORIGINAL:
            default:              setColor(1f, 1f, 1f, 1f, 1f, 0f); break;
        }
    }

    public RealTimesTransition getTransition() {
        return transition;
    }

    public void setTransition(RealTimesTransition transition) {
        this.transition = transition;
    }

    /**
     * Draws a photo texture. x, y, width and height are the region of the texture to show, in
     * the units of textureCoords' width and height; scaleX and scaleY scale the quad.
     */
    public void renderFrame(int textureId, int[] textureCoords, float x, float y, float width, float height,
                            boolean fadeOut, float alpha, int trackIndex, int layer,
                            float scaleX, float scaleY, boolean hasTransition) {
        // A positive third or fourth entry of textureCoords gives the texture's full width or
        // height. Otherwise the region's own size is used, which maps the region onto the whole
        // 0..1 range.
        float w = textureCoords[2] > 0 ? textureCoords[2] : width;
        float h = textureCoords[3] > 0 ? textureCoords[3] : height;
        // For example, x 100 and width 200 in a texture 400 wide give u0 = 0.25 and u1 = 0.75.
        float u0 = x / w, v0 = y / h, u1 = (x + width) / w, v1 = (y + height) / h;
        // The bottom corners of QUAD get v1 and the top corners get v0, so the region's row y is
        // drawn along the top edge of the quad.
        texCoords.put(new float[] { u0, v1, u1, v1, u0, v0, u1, v0 }).position(0);
        // renderExternalFrame leaves a video transform in texMatrix, so photos reset it to
        // identity on every call.
        android.opengl.Matrix.setIdentityM(texMatrix, 0);
        draw(program2D, GLES20.GL_TEXTURE_2D, textureId, fadeOut, alpha, scaleX, scaleY, hasTransition);
    }

    /** Draws the latest frame of a video's SurfaceTexture. */
    public void renderExternalFrame(SurfaceTexture texture, int textureId, int[] textureCoords,
                                    boolean fadeOut, float alpha, int trackIndex, int layer,
                                    boolean hasTransition) {
        // Unit coordinates; the SurfaceTexture transform then maps them onto the current frame's
        // valid area and orientation.
        texCoords.put(new float[] { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f }).position(0);
        // Takes the transform of the frame last latched by updateTexImage, so updateTexImage has
        // to run before this call for a new frame to appear.
        texture.getTransformMatrix(texMatrix);
        // Video is drawn at full quad size with no scaling.
        draw(programExternal, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, fadeOut, alpha, 1f, 1f, hasTransition);
    }

    private void draw(Program program, int target, int textureId, boolean fadeOut, float alpha,
                      float scaleX, float scaleY, boolean hasTransition) {
        // A render before initPrograms is logged and skipped rather than issuing GL calls with a
        // null program.
        if (program == null) {
            RtLog2.error(TAG, "Drawing before initPrograms");
            return;
        }
        // Only a running transition or a fade, never a cut, shows the section partly transparent.
        boolean blend = (hasTransition || fadeOut) && transition != RealTimesTransition.CUT;
        // Alpha is clamped only when blending applies; otherwise the quad is opaque whatever alpha
        // was passed. For example, alpha 1.3 during a non-CUT transition gives 1, and alpha 0.4
        // under CUT also gives 1.
        float a = blend ? Math.max(0f, Math.min(1f, alpha)) : 1f;
        // Blending is switched on only when the quad is actually translucent, with standard
        // source-over factors.
        if (a < 1f) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        GLES20.glUseProgram(program.handle);
        // Texture unit 0 is selected and the sampler is pointed at it on every draw, because the
        // photo and video programs each need it set.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(program.sampler, 0);
        GLES20.glUniformMatrix4fv(program.texMatrix, 1, false, texMatrix, 0);
        GLES20.glUniformMatrix4fv(program.colorMatrix, 1, false, colorMatrix, 0);
        GLES20.glUniform4fv(program.colorOffset, 1, colorOffset, 0);
        GLES20.glUniform1f(program.alpha, a);
        GLES20.glUniform2f(program.scale, scaleX, scaleY);
        GLES20.glEnableVertexAttribArray(program.position);
        // A stride of 8 bytes is two tightly packed floats per vertex.
        GLES20.glVertexAttribPointer(program.position, 2, GLES20.GL_FLOAT, false, 8, positions);
        GLES20.glEnableVertexAttribArray(program.texCoord);
        GLES20.glVertexAttribPointer(program.texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(program.position);
        GLES20.glDisableVertexAttribArray(program.texCoord);
        // Unbinding the texture and disabling blend leave no texture binding or blending behind
        // for the next draw on this context.
        GLES20.glBindTexture(target, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    // Column-major colour matrix: saturation around luma, per-channel gains, contrast around
    // mid grey, plus a brightness offset.
    private void setColor(float saturation, float r, float g, float b, float contrast, float brightness) {
        // Standard luma weights for red, green and blue; each sums into the grey value that
        // desaturation mixes toward.
        float[] luma = { 0.299f, 0.587f, 0.114f };
        float[] gain = { r, g, b };
        android.opengl.Matrix.setIdentityM(colorMatrix, 0);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Each row mixes its channel toward luma by (1 - saturation). Saturation 0 makes
                // every row the luma weights, saturation 1 gives the identity, and values above 1
                // push channels away from grey.
                float m = (1f - saturation) * luma[col] + (row == col ? saturation : 0f);
                // The index col * 4 + row stores the matrix column-major. Gain and contrast scale
                // a whole row, so they scale each output channel after mixing.
                colorMatrix[col * 4 + row] = m * gain[row] * contrast;
            }
            // This offset keeps mid grey fixed under contrast: with unit gains, contrast 1.5 and
            // brightness 0, a grey of 0.5 becomes 1.5 * 0.5 + 0.5 * (1 - 1.5) = 0.5.
            colorOffset[row] = 0.5f * (1f - contrast) + brightness;
        }
        // No offset on alpha; the shader takes alpha from the texel and uAlpha, not from this
        // channel.
        colorOffset[3] = 0f;
    }

    /**
     * count * 4 bytes, four per float.
     */
    private static FloatBuffer floatBuffer(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * One linked program with its attribute and uniform locations, looked up once so that draw
     * does not query them on every frame.
     */
    private static final class Program {
        final int handle;
        final int position, texCoord, sampler, texMatrix, colorMatrix, colorOffset, alpha, scale;

        Program(String fragmentShader) {
            // Both programs compile the same vertex shader separately; they differ only in the
            // fragment shader's sampler type.
            handle = linkProgram(compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER),
                    compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
            position = GLES20.glGetAttribLocation(handle, "aPosition");
            texCoord = GLES20.glGetAttribLocation(handle, "aTexCoord");
            sampler = GLES20.glGetUniformLocation(handle, "sTexture");
            texMatrix = GLES20.glGetUniformLocation(handle, "uTexMatrix");
            colorMatrix = GLES20.glGetUniformLocation(handle, "uColorMatrix");
            colorOffset = GLES20.glGetUniformLocation(handle, "uColorOffset");
            alpha = GLES20.glGetUniformLocation(handle, "uAlpha");
            scale = GLES20.glGetUniformLocation(handle, "uScale");
        }
    }
}
