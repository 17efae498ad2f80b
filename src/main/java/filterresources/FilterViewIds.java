package filterresources;

import com.ethiotelecom.androidsync.R;

/**
 * View ids of the photo editor's filter list item: its content holder, label, intensity value and preview.
 */
public final class FilterViewIds {
    private FilterViewIds() {}

    public static final int contentHolder = R.id.imgly_content_holder;
    public static final int label = R.id.imgly_label;
    public static final int value = R.id.imgly_filter_value;
    public static final int preview = R.id.imgly_filter_preview;
}
