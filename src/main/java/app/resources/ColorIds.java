/*
 * Copies colour resource ids from the generated R class into constants under the names the views
 * use. Each value is a resource id, to be resolved through the resources or ContextCompat, not a
 * colour value itself. The constants are read at class initialisation, so they always equal the
 * ids in R.
 */
package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Colours of the story SDK's views, under the names its views read them by.
 */
public final class ColorIds {
    /**
     * These first five go through the imported R, and each maps to an R name with the imp prefix
     * added.
     */
    public static final int cropOverlay = R.color.imp_crop_overlay;
    public static final int brightnessProgress = R.color.imp_brightness_progress;
    public static final int choiceCheckedText = R.color.imp_choice_checked_text;
    public static final int selectedFont = R.color.imp_selected_font;
    public static final int swatchStroke = R.color.imp_swatch_stroke;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int artworkBackground = com.ethiotelecom.androidsync.R.color.imp_artwork_background;
    /**
     * The fully qualified R is the same class as the imported one, so both groups draw ids from
     * one resource table.
     */
    public static final int buttonTextColor = com.ethiotelecom.androidsync.R.color.imp_button_text_color;
    public static final int cellBackground = com.ethiotelecom.androidsync.R.color.imp_cell_background;
    public static final int cellPlaceholder = com.ethiotelecom.androidsync.R.color.imp_cell_placeholder;
    public static final int collagePlaceholderBackground = com.ethiotelecom.androidsync.R.color.imp_collage_placeholder_background;
    /**
     * color_primary and color_secondary keep the underscore style of their resource names, unlike
     * the camel-case constants around them.
     */
    public static final int color_primary = com.ethiotelecom.androidsync.R.color.imp_color_primary;
    public static final int color_secondary = com.ethiotelecom.androidsync.R.color.imp_color_secondary;
    /**
     * Each of the a to d variants is a separate colour resource; these constants express no order
     * or relation between them beyond their names.
     */
    public static final int dim_state_color_a = com.ethiotelecom.androidsync.R.color.imp_dim_state_color_a;
    public static final int dim_state_color_b = com.ethiotelecom.androidsync.R.color.imp_dim_state_color_b;
    public static final int dim_state_color_c = com.ethiotelecom.androidsync.R.color.imp_dim_state_color_c;
    public static final int dim_state_color_d = com.ethiotelecom.androidsync.R.color.imp_dim_state_color_d;
    public static final int drag_border_color = com.ethiotelecom.androidsync.R.color.imp_drag_border_color;
    public static final int dropTargetBorder = com.ethiotelecom.androidsync.R.color.imp_drop_target_border;
    public static final int duration_background = com.ethiotelecom.androidsync.R.color.imp_duration_background;
    public static final int neutral_100 = com.ethiotelecom.androidsync.R.color.imp_neutral_100;
    public static final int overlayColor = com.ethiotelecom.androidsync.R.color.imp_overlay_color;
    public static final int photo_placeholder_background = com.ethiotelecom.androidsync.R.color.imp_photo_placeholder_background;
    /**
     * The four pressed-state colours follow the same a to d pattern as the dim states, each as its
     * own resource.
     */
    public static final int pressed_state_color_a = com.ethiotelecom.androidsync.R.color.imp_pressed_state_color_a;
    public static final int pressed_state_color_b = com.ethiotelecom.androidsync.R.color.imp_pressed_state_color_b;
    public static final int pressed_state_color_c = com.ethiotelecom.androidsync.R.color.imp_pressed_state_color_c;
    public static final int pressed_state_color_d = com.ethiotelecom.androidsync.R.color.imp_pressed_state_color_d;
    /**
     * Three colours for the progress bar's paused, running and slow states, one resource each.
     */
    public static final int progressBarPaused = com.ethiotelecom.androidsync.R.color.imp_progress_bar_paused;
    public static final int progressBarRunning = com.ethiotelecom.androidsync.R.color.imp_progress_bar_running;
    public static final int progressBarSlow = com.ethiotelecom.androidsync.R.color.imp_progress_bar_slow;
    public static final int rounded_placeholder = com.ethiotelecom.androidsync.R.color.imp_rounded_placeholder;
    /**
     * The four state_alpha variants are colour resources like the rest; any alpha they carry comes
     * from the resource, not from this class.
     */
    public static final int state_alpha_a = com.ethiotelecom.androidsync.R.color.imp_state_alpha_a;
    public static final int state_alpha_b = com.ethiotelecom.androidsync.R.color.imp_state_alpha_b;
    public static final int state_alpha_c = com.ethiotelecom.androidsync.R.color.imp_state_alpha_c;
    public static final int state_alpha_d = com.ethiotelecom.androidsync.R.color.imp_state_alpha_d;
    /**
     * Text colours for subtitles and titles; titleTextColor maps to imp_title_text_color.
     */
    public static final int subtitleTextColor = com.ethiotelecom.androidsync.R.color.imp_subtitle_text_color;
    public static final int titleTextColor = com.ethiotelecom.androidsync.R.color.imp_title_text_color;
}
