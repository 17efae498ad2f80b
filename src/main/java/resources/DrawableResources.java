package resources;

import com.ethiotelecom.androidsync.R;

/**
 * Multi-select marks of the media section header.
 */
public final class DrawableResources {
    public static final int multiSelectChecked = R.drawable.imp_multi_select_checked;
    public static final int multiSelectUnchecked = R.drawable.imp_multi_select_unchecked;
}
