/*
 * Holds a grayscale color matrix built once at class load and makes tint filters from a single
 * color.
 */
package com.gallavio.android;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class ColorFilters {
    private final static ColorMatrix grayscaleMatrix = new ColorMatrix();
    static {
        grayscaleMatrix.setSaturation(0);
    }

    /**
     * SRC_ATOP paints the color over drawn pixels while keeping their alpha, so transparent areas
     * stay transparent.
     */
    public static ColorFilter createColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
