/*
 * Builds two 256-entry lookup tables on first access. One raises each level's 0–1 intensity to the
 * power 1/2.2 and the other to 2.2, and both scale the result back to 0–255. For example, level
 * 128 maps to about 186.4 in linearToSrgb.
 */
package app.media4;

public class GammaTables {

    static boolean initialized = false;

    static final float[] linearToSrgb = new float[256];
    static final int[] srgbToLinear = new int[256];

    public static float[] getLinearToSrgb() {
        if (!initialized) {
            initTables();
        }

        return linearToSrgb;
    }

    public static int[] getSrgbToLinear() {
        if (!initialized) {
            initTables();
        }

        return srgbToLinear;
    }

    private static void initTables() {
        for (int i = 0; i < 256; i++) {
            float intensity = (float)i / (float)255;
            linearToSrgb[i] = Math.min(255.0f, Math.max(0.0f, 255.0f * (float) Math.pow(intensity, 1 / 2.2f)));
            srgbToLinear[i] = Math.min(255, Math.max(0, (int) (255.0 * Math.pow(intensity, 2.2f))));
        }
        initialized = true;
    }
}
