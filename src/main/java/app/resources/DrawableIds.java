package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Drawables of the story SDK's views, under the names its views read them by.
 */
public final class DrawableIds {
    public static final int popup_background = R.drawable.imp_popup_background;
    public static final int HANDLE = R.drawable.imp_collage_handle;
    public static final int brightnessThumb = R.drawable.imp_brightness_thumb;
    public static final int navigationBackground = R.drawable.imp_navigation_background;
    public static final int choiceChecked = R.drawable.imp_choice_checked;
    public static final int checkmark = R.drawable.imp_checkmark;
    public static final int swatchSelected = R.drawable.imp_swatch_selected;
    public static final int swatchUnselected = R.drawable.imp_swatch_unselected;
    public static final int noneSelected = R.drawable.imp_none_selected;
    public static final int noneUnselected = R.drawable.imp_none_unselected;
    public static final int blackAndWhiteSelected = R.drawable.imp_bw_selected;
    public static final int blackAndWhiteUnselected = R.drawable.imp_bw_unselected;
    public static final int cropPreviewBackground = R.drawable.imp_crop_preview_background;
    public static final int cropPreviewCustomBackground = R.drawable.imp_crop_preview_custom_background;
    public static final int rotate_left = R.drawable.imp_rotate_left;
    public static final int rotate_right = R.drawable.imp_rotate_right;
    public static final int flip_vertical = R.drawable.imp_flip_vertical;
    public static final int flip_horizontal = R.drawable.imp_flip_horizontal;
}
