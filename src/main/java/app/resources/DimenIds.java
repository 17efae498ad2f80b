package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Dimensions of the story SDK's views, under the names its views read them by.
 */
public final class DimenIds {
    public static final int captioned_view_content_inset = R.dimen.captioned_view_content_inset;
    public static final int captioned_view_description_spacing = R.dimen.captioned_view_description_spacing;
    public static final int captioned_view_description_text_size = R.dimen.captioned_view_description_text_size;
    public static final int captioned_view_divider_margin = R.dimen.captioned_view_divider_margin;
    public static final int captioned_view_divider_width = R.dimen.captioned_view_divider_width;
    public static final int captioned_view_horizontal_padding = R.dimen.captioned_view_horizontal_padding;
    public static final int captioned_view_icon_spacing = R.dimen.captioned_view_icon_spacing;
    public static final int captioned_view_title_text_size = R.dimen.captioned_view_title_text_size;
    public static final int captioned_view_top_padding = R.dimen.captioned_view_top_padding;
    public static final int alertButtonLargeHeight = R.dimen.imp_alert_button_large_height;
    public static final int alertButtonSmallHeight = R.dimen.imp_alert_button_small_height;
    public static final int swatchStrokeWidth = R.dimen.imp_swatch_stroke_width;
}
