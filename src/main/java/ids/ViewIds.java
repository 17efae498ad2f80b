package ids;

import com.ethiotelecom.androidsync.R;

/**
 * View ids of the photo editor's screens and panels that its code looks up.
 */
public final class ViewIds {
    private ViewIds() {}

    public static final int ROOT = R.id.imgly_root;
    public static final int toolList = R.id.imgly_tool_list;
    public static final int optionList = R.id.imgly_option_list;
    public static final int tabList = R.id.imgly_tab_list;
    public static final int textDesignListView = R.id.imgly_text_design_list;
}
