package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Colours of the story SDK's views, under the names its views read them by.
 */
public final class ColorIds {
    public static final int cropOverlay = R.color.imp_crop_overlay;
    public static final int brightnessProgress = R.color.imp_brightness_progress;
    public static final int choiceCheckedText = R.color.imp_choice_checked_text;
    public static final int selectedFont = R.color.imp_selected_font;
    public static final int swatchStroke = R.color.imp_swatch_stroke;
}
