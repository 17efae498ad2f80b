package fontui;

import com.ethiotelecom.androidsync.R;

/**
 * Row layouts of the photo editor's text tool's fonts lists (each kind of row its own layout).
 */
public final class FontViewType {
    private FontViewType() {}

    public static final int fontItem = R.layout.imgly_list_item_font;
    public static final int fontPreviewItem = R.layout.imgly_list_item_font_preview;
}
