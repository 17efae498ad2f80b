package com.altarel.IMP.activity.photocollageeditor;

/**
 * The shape of a photo or a collage cell.
 */
public enum Orientation {
    LANDSCAPE,
    PORTRAIT,
    SQUARE;

    /**
     * Wider than high is landscape, higher than wide is portrait, otherwise square.
     */
    public static Orientation fromSize(double width, double height) {
        if (width > height) {
            return LANDSCAPE;
        }
        if (height > width) {
            return PORTRAIT;
        }
        return SQUARE;
    }
}
