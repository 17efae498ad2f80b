/*
 * Copies dimension resource ids from the generated R class into constants under the names the
 * views use. Each value is an id to pass to a call such as getDimensionPixelSize, not a size in
 * pixels. Most names map to an R name with an imp prefix, but the captioned view group keeps its R
 * names unchanged. The constants are read at class initialisation, so they always equal the ids in
 * R.
 */
package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Dimensions of the story SDK's views, under the names its views read them by.
 */
public final class DimenIds {
    /**
     * The captioned view dimensions have no imp prefix in R, so their constant names match the
     * resource names exactly.
     */
    public static final int captioned_view_content_inset = R.dimen.captioned_view_content_inset;
    public static final int captioned_view_description_spacing = R.dimen.captioned_view_description_spacing;
    public static final int captioned_view_description_text_size = R.dimen.captioned_view_description_text_size;
    public static final int captioned_view_divider_margin = R.dimen.captioned_view_divider_margin;
    public static final int captioned_view_divider_width = R.dimen.captioned_view_divider_width;
    public static final int captioned_view_horizontal_padding = R.dimen.captioned_view_horizontal_padding;
    public static final int captioned_view_icon_spacing = R.dimen.captioned_view_icon_spacing;
    public static final int captioned_view_title_text_size = R.dimen.captioned_view_title_text_size;
    public static final int captioned_view_top_padding = R.dimen.captioned_view_top_padding;
    /**
     * The large and small alert button heights are separate resources; a view picks one of them by
     * its own choice.
     */
    public static final int alertButtonLargeHeight = R.dimen.imp_alert_button_large_height;
    public static final int alertButtonSmallHeight = R.dimen.imp_alert_button_small_height;
    /**
     * The swatch stroke width is the last constant taken through the imported R.
     */
    public static final int swatchStrokeWidth = R.dimen.imp_swatch_stroke_width;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int ATOMIC_MENU_EDGE_MARGIN = com.ethiotelecom.androidsync.R.dimen.imp_atomic_menu_edge_margin;
    /**
     * The fully qualified R below is the same class as the imported one; ATOMIC_MENU_EDGE_MARGIN2
     * is its own resource, not derived from the first margin.
     */
    public static final int ATOMIC_MENU_EDGE_MARGIN2 = com.ethiotelecom.androidsync.R.dimen.imp_atomic_menu_edge_margin2;
    public static final int actionIconInset = com.ethiotelecom.androidsync.R.dimen.imp_action_icon_inset;
    public static final int actionIconTopMargin = com.ethiotelecom.androidsync.R.dimen.imp_action_icon_top_margin;
    public static final int artworkMargin = com.ethiotelecom.androidsync.R.dimen.imp_artwork_margin;
    public static final int artworkPadding = com.ethiotelecom.androidsync.R.dimen.imp_artwork_padding;
    public static final int badgeSize = com.ethiotelecom.androidsync.R.dimen.imp_badge_size;
    public static final int buttonEndMargin = com.ethiotelecom.androidsync.R.dimen.imp_button_end_margin;
    public static final int buttonTextSize = com.ethiotelecom.androidsync.R.dimen.imp_button_text_size;
    /**
     * Landscape and portrait collage margins are two resources; this class does not choose between
     * them by orientation.
     */
    public static final int collageMarginLandscape = com.ethiotelecom.androidsync.R.dimen.imp_collage_margin_landscape;
    public static final int collageMarginPortrait = com.ethiotelecom.androidsync.R.dimen.imp_collage_margin_portrait;
    public static final int column_spacing = com.ethiotelecom.androidsync.R.dimen.imp_column_spacing;
    public static final int contentOverlayMargin = com.ethiotelecom.androidsync.R.dimen.imp_content_overlay_margin;
    /**
     * The dimen-prefixed constants keep that prefix from their R names, imp_dimen_ and so on.
     */
    public static final int dimenGridBottomInset = com.ethiotelecom.androidsync.R.dimen.imp_dimen_grid_bottom_inset;
    public static final int dimenGridSpacing = com.ethiotelecom.androidsync.R.dimen.imp_dimen_grid_spacing;
    public static final int dimenGridVerticalSpacing = com.ethiotelecom.androidsync.R.dimen.imp_dimen_grid_vertical_spacing;
    /**
     * dimenMaxTextSize and dimenMinTextSize are separate resources; nothing here checks that the
     * minimum is not larger than the maximum.
     */
    public static final int dimenMaxTextSize = com.ethiotelecom.androidsync.R.dimen.imp_dimen_max_text_size;
    public static final int dimenMinTextSize = com.ethiotelecom.androidsync.R.dimen.imp_dimen_min_text_size;
    public static final int dimenPaddingX = com.ethiotelecom.androidsync.R.dimen.imp_dimen_padding_x;
    public static final int dimenPaddingY = com.ethiotelecom.androidsync.R.dimen.imp_dimen_padding_y;
    /**
     * dimenScrollSensitivity is read as a dimension like the rest, so its value scales with screen
     * density when resolved in pixels.
     */
    public static final int dimenScrollSensitivity = com.ethiotelecom.androidsync.R.dimen.imp_dimen_scroll_sensitivity;
    public static final int dimenTextSize = com.ethiotelecom.androidsync.R.dimen.imp_dimen_text_size;
    public static final int dimenVerticalOffset = com.ethiotelecom.androidsync.R.dimen.imp_dimen_vertical_offset;
    /**
     * drag_border_width keeps the underscore style of its resource name.
     */
    public static final int drag_border_width = com.ethiotelecom.androidsync.R.dimen.imp_drag_border_width;
    public static final int duration_text_size = com.ethiotelecom.androidsync.R.dimen.imp_duration_text_size;
    public static final int gifSize = com.ethiotelecom.androidsync.R.dimen.imp_gif_size;
    /**
     * grid_column_spacing and column_spacing are two distinct resources with separate ids.
     */
    public static final int grid_column_spacing = com.ethiotelecom.androidsync.R.dimen.imp_grid_column_spacing;
    public static final int iconSize = com.ethiotelecom.androidsync.R.dimen.imp_icon_size;
    public static final int icon_margin_x = com.ethiotelecom.androidsync.R.dimen.imp_icon_margin_x;
    public static final int icon_margin_y = com.ethiotelecom.androidsync.R.dimen.imp_icon_margin_y;
    /**
     * labelTextSize, textSize, titleTextSize and dimenTextSize each map to a different resource.
     */
    public static final int labelTextSize = com.ethiotelecom.androidsync.R.dimen.imp_label_text_size;
    public static final int last_row_padding_bottom = com.ethiotelecom.androidsync.R.dimen.imp_last_row_padding_bottom;
    public static final int minButtonWidth = com.ethiotelecom.androidsync.R.dimen.imp_min_button_width;
    public static final int progressPadding = com.ethiotelecom.androidsync.R.dimen.imp_progress_padding;
    public static final int progressTextSize = com.ethiotelecom.androidsync.R.dimen.imp_progress_text_size;
    public static final int rowSpacing = com.ethiotelecom.androidsync.R.dimen.imp_row_spacing;
    /**
     * row_bottom_padding and row_padding_bottom are two distinct resources despite their
     * near-identical names, so swapping them changes which value a view reads.
     */
    public static final int row_bottom_padding = com.ethiotelecom.androidsync.R.dimen.imp_row_bottom_padding;
    public static final int row_padding_bottom = com.ethiotelecom.androidsync.R.dimen.imp_row_padding_bottom;
    public static final int subtitleSpacing = com.ethiotelecom.androidsync.R.dimen.imp_subtitle_spacing;
    /**
     * textSize maps to imp_text_size, apart from dimenTextSize, which maps to imp_dimen_text_size.
     */
    public static final int textSize = com.ethiotelecom.androidsync.R.dimen.imp_text_size;
    public static final int titleStartMargin = com.ethiotelecom.androidsync.R.dimen.imp_title_start_margin;
    public static final int titleTextSize = com.ethiotelecom.androidsync.R.dimen.imp_title_text_size;
    /**
     * The last constant; the title top and start margins are separate resources.
     */
    public static final int titleTopMargin = com.ethiotelecom.androidsync.R.dimen.imp_title_top_margin;
}
