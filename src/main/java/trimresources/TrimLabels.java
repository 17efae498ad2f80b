package trimresources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's trim tool: its titles and labels.
 */
public final class TrimLabels {
    private TrimLabels() {}

    public static final int toolTitle = R.string.imgly_trim_tool_title;
}
