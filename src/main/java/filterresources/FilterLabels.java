package filterresources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's filter tool: its titles and labels.
 */
public final class FilterLabels {
    private FilterLabels() {}

    public static final int toolTitle = R.string.imgly_filter_tool_title;
    public static final int filterTitle = R.string.imgly_filter_title;
    public static final int intensity = R.string.imgly_filter_intensity;
}
