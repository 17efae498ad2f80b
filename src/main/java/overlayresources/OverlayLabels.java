package overlayresources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's overlay tool: its titles and labels.
 */
public final class OverlayLabels {
    private OverlayLabels() {}

    public static final int toolTitle = R.string.imgly_overlay_tool_title;
    public static final int overlayTitle = R.string.imgly_overlay_title;
}
