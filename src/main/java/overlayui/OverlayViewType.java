package overlayui;

import com.ethiotelecom.androidsync.R;

/**
 * Row layouts of the photo editor's overlay tool lists (each kind of row its own layout).
 */
public final class OverlayViewType {
    private OverlayViewType() {}

    public static final int overlayItem = R.layout.imgly_list_item_overlay;
    public static final int overlayNonePreviewItem = R.layout.imgly_list_item_overlay_none;
    public static final int BLEND_MODE = R.layout.imgly_list_item_blend_mode;
}
