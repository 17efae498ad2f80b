// Stand-in for the IMG.LY SDK's GL helper (gl.GlHelper), which is not served: reads and logs pending GL errors.
package gl;

import android.opengl.GLES20;
import android.util.Log;

public final class GlHelper {
    private GlHelper() {
    }

    /** Logs the pending GL error, if any; true when there was one. */
    public static boolean checkGlError() {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.w("GlHelper", "GL error 0x" + Integer.toHexString(error));
            return true;
        }
        return false;
    }

    /** Drops all pending GL errors. */
    public static void flushErrors() {
        for (int i = 0; i < 32 && GLES20.glGetError() != GLES20.GL_NO_ERROR; i++) {
            // each call clears one error flag
        }
    }
}
