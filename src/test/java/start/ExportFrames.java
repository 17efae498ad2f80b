package start;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The frames drawn on the story export's encoder surface, as a device's GPU would colour them: Robolectric's GL draws
 * nothing. A picture's texture keeps the colour of its middle pixel (GLUtils.texImage2D), a draw takes the bound
 * texture's colour through the program's colour matrix and offset (uColorMatrix, uColorOffset, column-major as
 * GLES20.glUniformMatrix4fv hands them) and, while an encoder takes frames on its input surface (ShadowSurfaceInputCodec;
 * the editor's preview has no surface to draw on here), is kept as one drawn colour of the export. While GL_BLEND is
 * enabled a draw is mixed by its alpha (uAlpha; GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA) with the colour under it: the
 * last colour drawn or cleared to (glClearColor, glClear) on the thread.
 */
final class ExportFrames {

    private static final List<Integer> DRAWN = new ArrayList<>();

    private ExportFrames() {
    }

    /** The colours drawn on the export's encoder surface so far. */
    static synchronized List<Integer> drawn() {
        return new ArrayList<>(DRAWN);
    }

    private static synchronized void draw(int color) {
        DRAWN.add(color);
    }

    /** GL's state per thread (each EGL context is current on one thread): bound texture, uniforms, blending, colours. */
    private static final class State {
        int texture;
        boolean blend;
        int clear;
        int under;
        final Map<Integer, float[]> uniforms = new HashMap<>();
    }

    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);
    private static final Map<Integer, Integer> TEXTURES = new HashMap<>();
    private static final List<String> UNIFORM_NAMES = new ArrayList<>();

    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            STATE.get().texture = texture;
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            synchronized (UNIFORM_NAMES) {
                if (!UNIFORM_NAMES.contains(name)) {
                    UNIFORM_NAMES.add(name);
                }
                return UNIFORM_NAMES.indexOf(name) + 1;
            }
        }

        @Implementation
        protected static void glEnable(int cap) {
            STATE.get().blend |= cap == GLES20.GL_BLEND;
        }

        @Implementation
        protected static void glDisable(int cap) {
            STATE.get().blend &= cap != GLES20.GL_BLEND;
        }

        @Implementation
        protected static void glClearColor(float red, float green, float blue, float alpha) {
            STATE.get().clear = Math.round(red * 255f) << 16 | Math.round(green * 255f) << 8 | Math.round(blue * 255f);
        }

        @Implementation
        protected static void glClear(int mask) {
            STATE.get().under = STATE.get().clear;
        }

        @Implementation
        protected static void glUniform1f(int location, float value) {
            STATE.get().uniforms.put(location, new float[] {value});
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            float[] copy = new float[16];
            System.arraycopy(value, offset, copy, 0, 16);
            STATE.get().uniforms.put(location, copy);
        }

        @Implementation
        protected static void glUniform4fv(int location, int count, float[] value, int offset) {
            float[] copy = new float[4];
            System.arraycopy(value, offset, copy, 0, 4);
            STATE.get().uniforms.put(location, copy);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            State state = STATE.get();
            Integer texel;
            synchronized (TEXTURES) {
                texel = TEXTURES.get(state.texture);
            }
            if (!ShadowSurfaceInputCodec.encoding() || texel == null) {
                return;
            }
            float[] matrix = state.uniforms.get(glGetUniformLocation(0, "uColorMatrix"));
            float[] offset = state.uniforms.get(glGetUniformLocation(0, "uColorOffset"));
            float[] alpha = state.uniforms.get(glGetUniformLocation(0, "uAlpha"));
            float a = state.blend && alpha != null ? alpha[0] : 1f;
            float[] in = {((texel >> 16) & 0xff) / 255f, ((texel >> 8) & 0xff) / 255f, (texel & 0xff) / 255f, 1f};
            int[] out = new int[3];
            for (int row = 0; row < 3; row++) {
                float value = 0;
                for (int col = 0; col < 4; col++) {
                    value += (matrix == null ? (row == col ? 1f : 0f) : matrix[col * 4 + row]) * in[col];
                }
                value += offset == null ? 0f : offset[row];
                int under = (state.under >> (16 - 8 * row)) & 0xff;
                out[row] = Math.round(Math.max(0f, Math.min(1f, value)) * 255f * a + under * (1f - a));
            }
            state.under = out[0] << 16 | out[1] << 8 | out[2];
            draw(0xff000000 | state.under);
        }
    }

    @Implements(GLUtils.class)
    public static class Utils {

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            synchronized (TEXTURES) {
                TEXTURES.put(STATE.get().texture, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
            }
        }
    }
}
