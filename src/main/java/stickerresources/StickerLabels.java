package stickerresources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's sticker tool: its titles and labels.
 */
public final class StickerLabels {
    private StickerLabels() {}

    public static final int toolTitle = R.string.imgly_sticker_tool_title;
    public static final int stickerColorTitle = R.string.imgly_sticker_color_title;
    public static final int stickerOptionsTitle = R.string.imgly_sticker_options_title;
    public static final int stickerSelectionTitle = R.string.imgly_sticker_selection_title;
}
