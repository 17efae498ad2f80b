// Part of the stand-ins for the IMG.LY SDK's color programs (shader.*), which are not served: splits an Android
// ColorMatrix (4 x 5, offsets 0..255) into the mat4 (column-major) and the vec4 offset (0..1) that the shaders take.
package shader;

final class GlColorMatrix {
    private GlColorMatrix() {
    }

    static float[] matrix(float[] m) {
        float[] result = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                result[column * 4 + row] = m[row * 5 + column];
            }
        }
        return result;
    }

    static float[] offset(float[] m) {
        return new float[]{m[4] / 255f, m[9] / 255f, m[14] / 255f, m[19] / 255f};
    }
}
