// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served by JitPack, not Maven
// Central). Only the members the app calls, under the library's own names.
package com.github.mikephil.charting.utils;

/** Colour helpers of the charts. */
public final class ColorTemplate {

    private ColorTemplate() {
    }

    /** The colour with its alpha replaced by the given one (0 to 255). */
    public static int colorWithAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
