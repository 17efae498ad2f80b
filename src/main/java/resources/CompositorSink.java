/*
 * Gives the photo editor's palette colour names their string resource ids twice over: once under
 * short camel-case names and once under color_-prefixed snake-case names. Each pair of fields
 * holds the same id, so a caller may use either set and the values compare equal.
 */
package resources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's palette colours, under the names the brush and text palettes use.
 */
public final class CompositorSink {
    /**
     * Only static ids live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private CompositorSink() {}

    public static final int white = R.string.imgly_color_white;
    public static final int gray = R.string.imgly_color_gray;
    public static final int black = R.string.imgly_color_black;
    public static final int lightBlue = R.string.imgly_color_light_blue;
    public static final int blue = R.string.imgly_color_blue;
    public static final int purple = R.string.imgly_color_purple;
    public static final int orchid = R.string.imgly_color_orchid;
    public static final int pink = R.string.imgly_color_pink;
    public static final int red = R.string.imgly_color_red;
    public static final int orange = R.string.imgly_color_orange;
    public static final int gold = R.string.imgly_color_gold;
    public static final int yellow = R.string.imgly_color_yellow;
    public static final int lime = R.string.imgly_color_lime;
    public static final int green = R.string.imgly_color_green;
    public static final int aqua = R.string.imgly_color_aqua;
    /**
     * transparent has no color_ counterpart: of the seventeen short names it is the one the
     * prefixed set lacks, so that set cannot reach this id.
     */
    public static final int transparent = R.string.imgly_color_transparent;
    public static final int pipette = R.string.imgly_color_pipette;

    public static final int color_white = R.string.imgly_color_white;
    public static final int color_gray = R.string.imgly_color_gray;
    public static final int color_black = R.string.imgly_color_black;
    /**
     * The prefixed set spells two-word colours in snake case, so lightBlue pairs with
     * color_light_blue.
     */
    public static final int color_light_blue = R.string.imgly_color_light_blue;
    public static final int color_blue = R.string.imgly_color_blue;
    public static final int color_purple = R.string.imgly_color_purple;
    public static final int color_orchid = R.string.imgly_color_orchid;
    public static final int color_pink = R.string.imgly_color_pink;
    public static final int color_red = R.string.imgly_color_red;
    public static final int color_orange = R.string.imgly_color_orange;
    public static final int color_gold = R.string.imgly_color_gold;
    public static final int color_yellow = R.string.imgly_color_yellow;
    public static final int color_lime = R.string.imgly_color_lime;
    public static final int color_green = R.string.imgly_color_green;
    public static final int color_aqua = R.string.imgly_color_aqua;
    public static final int color_pipette = R.string.imgly_color_pipette;
}
