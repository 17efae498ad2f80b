/*
 * Holds string resource ids for the video trim slider's below-minimum, minimum, maximum and time
 * labels; callers resolve them through a Context.
 */
package res;

import com.ethiotelecom.androidsync.R;

/**
 * Strings of the photo editor's video trim slider.
 */
public final class StringResources {
    private StringResources() {}

    public static final int trimBelowMinLabel = R.string.imgly_trim_below_min_label;
    public static final int trimMinLabel = R.string.imgly_trim_min_label;
    public static final int trimMaxLabel = R.string.imgly_trim_max_label;
    public static final int timeFormat = R.string.imgly_trim_time_format;
}
