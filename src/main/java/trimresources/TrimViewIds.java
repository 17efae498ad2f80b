package trimresources;

import com.ethiotelecom.androidsync.R;

/**
 * View ids of the photo editor's trim panel: its time labels, trim slider and play button.
 */
public final class TrimViewIds {
    private TrimViewIds() {}

    public static final int startTimeText = R.id.imgly_trim_start_time_text;
    public static final int endTimeText = R.id.imgly_trim_end_time_text;
    public static final int trimSlider = R.id.imgly_trim_slider;
    public static final int playButton = R.id.imgly_trim_play_button;
}
