package trimresources;

import com.ethiotelecom.androidsync.R;

/**
 * Layouts of the photo editor's trim tool.
 */
public final class TrimLayouts {
    private TrimLayouts() {}

    public static final int videoTrimToolPanel = R.layout.imgly_panel_tool_video_trim;
}
