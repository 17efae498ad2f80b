package stickerui;

import com.ethiotelecom.androidsync.R;

/**
 * Row layouts of the photo editor's sticker tool lists (each kind of row its own layout).
 */
public final class StickerViewType {
    private StickerViewType() {}

    public static final int imageStickerItem = R.layout.imgly_list_item_image_sticker;
    public static final int personalStickerAddItem = R.layout.imgly_list_item_personal_sticker_add;
    public static final int customStickerCategory = R.layout.imgly_list_item_image_sticker;
}
