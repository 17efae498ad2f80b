/*
 * Converts between ratios and whole percents, and keeps a named ratio. clamp limits values to the
 * range 0.5 to 2, but only clampedRatio and percentToRatio apply it; updateRatio stores the raw
 * ratio.
 */
package com.gallavio.client.source;

public class ScaleFactor {

    private float ratio;
    private String name;

    public ScaleFactor(String name) {
        this.name = name;
    }

    /**
     * Uses float division, so a zero reference gives infinity or NaN instead of throwing.
     */
    public static float ratioOf(int number, int reference) {
        return number / (float) (reference);
    }

    public static float clampedRatio(int number, int reference) {
        return clamp(ratioOf(number, reference));
    }

    /**
     * Zero returns 0 before any clamping. Otherwise, for example, 30 gives 0.3, which is raised to
     * 0.5, and 250 gives 2.5, which is lowered to 2.
     */
    public static float percentToRatio(long percent) {
        if (percent == 0) return 0;

        float result = percent / (float) 100;

        return clamp(result);
    }

    private static float clamp(float ratio) {
        return ratio > 2 ? 2 : (ratio < 0.5f ? 0.5f : ratio);
    }

    public static float unityRatio() {
        return 1.0f;
    }

    /**
     * The cast truncates toward zero; for example, 0.756 gives 75.
     */
    public static long toPercent(float ratio) {
        return (long)(100 * ratio);
    }

    public long getPercent() {
        return ScaleFactor.toPercent(ratio);
    }

    public String getName() {
        return name;
    }

    public void updateRatio(int number, int reference) {
        ratio = ratioOf(number, reference);
    }

    public void setName(String name) {
        this.name = name;
    }
}
