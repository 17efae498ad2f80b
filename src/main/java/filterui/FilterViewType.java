package filterui;

import com.ethiotelecom.androidsync.R;

/**
 * Row layouts of the photo editor's filter tool lists (each kind of row its own layout).
 */
public final class FilterViewType {
    private FilterViewType() {}

    public static final int filterItem = R.layout.imgly_list_item_filter;
    public static final int filterFolderSubitem = R.layout.imgly_list_item_filter_folder_subitem;
}
