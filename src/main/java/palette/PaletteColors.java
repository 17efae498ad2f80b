/*
 * Holds colour resource ids for the video trim slider's thumbs, duration label and selected area.
 * These are ids, not colour values, so callers resolve them through a Context.
 */
package palette;

import com.ethiotelecom.androidsync.R;

/**
 * Colours of the photo editor's video trim slider.
 */
public final class PaletteColors {
    /**
     * The private constructor means only the static ids are meant to be used.
     */
    private PaletteColors() {}

    public static final int timeLineThumb = R.color.imgly_trim_time_line_thumb;
    public static final int rangeThumbDefault = R.color.imgly_trim_range_thumb_default;
    public static final int rangeThumbLimitReached = R.color.imgly_trim_range_thumb_limit_reached;
    public static final int rangeThumbMarkLimit = R.color.imgly_trim_range_thumb_mark_limit;
    public static final int rangeThumb = R.color.imgly_trim_range_thumb;
    public static final int durationTimeBackground = R.color.imgly_trim_duration_time_background;
    public static final int durationTimeText = R.color.imgly_trim_duration_time_text;
    public static final int selectedArea = R.color.imgly_trim_selected_area;
}
