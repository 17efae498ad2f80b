package cropui;

import com.ethiotelecom.androidsync.R;

/**
 * Row layouts of the photo editor's transform tool lists (each kind of row its own layout).
 */
public final class CropResIds {
    private CropResIds() {}

    public static final int cropAspectItem = R.layout.imgly_list_item_crop_aspect;
    public static final int cropMaskItem = R.layout.imgly_list_item_crop_mask;
    public static final int toggleAspectItem = R.layout.imgly_list_item_toggle_aspect;
}
