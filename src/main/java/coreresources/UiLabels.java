package coreresources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's ui tool: its titles and labels.
 */
public final class UiLabels {
    private UiLabels() {}

    public static final int bgRemovalLabel = R.string.imgly_bg_removal_label;
    public static final int mediaControlLabel = R.string.imgly_media_control_label;
}
