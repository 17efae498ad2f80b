package app.ids;

/**
 * Resource id constant.
 */
public final class ThemeIds {

    /**
     * Compile-time constant, so callers inline it and must be recompiled if it changes.
     */
    public static final int styleId = 0x7f15012a;

}
