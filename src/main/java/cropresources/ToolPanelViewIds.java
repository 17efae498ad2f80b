package cropresources;

import com.ethiotelecom.androidsync.R;

/**
 * View ids of a row of the photo editor's tool panel lists.
 */
public final class ToolPanelViewIds {
    private ToolPanelViewIds() {}

    public static final int contentHolder = R.id.imgly_content_holder;
    public static final int label = R.id.imgly_label;
    public static final int icon = R.id.imgly_icon;
    public static final int aspect = R.id.imgly_aspect;
}
