package cropui;

import com.ethiotelecom.androidsync.R;

/**
 * The labels of the transform tool's fixed crop items (free crop, reset); the items take them as their title.
 */
public final class ItemIconRes {
    private ItemIconRes() {}

    public static final int cropFree = R.string.imgly_crop_free;
    public static final int cropReset = R.string.imgly_crop_reset;
}
