package transformui;

import com.ethiotelecom.androidsync.R;

/**
 * Layouts of the photo editor's transform (crop and rotate) tool.
 */
public final class Layouts {
    private Layouts() {}

    public static final int transformToolPanel = R.layout.imgly_panel_tool_transform;
}
