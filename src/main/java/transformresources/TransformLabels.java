package transformresources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's transform tool: its titles and labels.
 */
public final class TransformLabels {
    private TransformLabels() {}

    public static final int toolTitle = R.string.imgly_transform_tool_title;
}
