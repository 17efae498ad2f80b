package transformui;

import com.ethiotelecom.androidsync.R;

/**
 * View ids of the photo editor's transform panel: the straighten slider and the two buttons beside it.
 */
public final class Ids {
    private Ids() {}

    public static final int slider = R.id.imgly_transform_slider;
    public static final int startButton = R.id.imgly_transform_start_button;
    public static final int endButton = R.id.imgly_transform_end_button;
}
