/*
 * Constants that copy R.string ids under these names. The private constructor keeps the class from
 * being instantiated.
 */
package textresources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's text tool: its titles and hints.
 */
public final class TextLabels {
    private TextLabels() {}

    public static final int toolTitle = R.string.imgly_text_tool_title;
    public static final int textTitle = R.string.imgly_text_title;
    public static final int textFontTitle = R.string.imgly_text_font_title;
    public static final int textColorTitle = R.string.imgly_text_color_title;
    public static final int textOptionsTitle = R.string.imgly_text_options_title;
    /**
     * Unlike the fields above, these two point at a sticker emoji hint and a gesture overlay line
     * rather than text tool titles.
     */
    public static final int UiSticker_MESSAGE_EMOJI_HINT = R.string.imgly_sticker_emoji_hint;
    public static final int ly_img_editor_toggler_gesture_overlay_line1 = R.string.ly_img_editor_toggler_gesture_overlay_line1;
}
