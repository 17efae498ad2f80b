/*
 * Holds the drawable ids of the photo editor's icons as static constants, one generated resource
 * per field, under the names that the tool, option and history code reads. Several actions appear
 * under more than one field, and those fields point at different resources, so the field picked
 * decides which art is shown.
 */
package resources;

import com.ethiotelecom.androidsync.R;

/**
 * Drawable ids of the photo editor's icons: tools, options, history and colour fills (placeholder art).
 */
public final class ImageResources {
    /**
     * Only static ids live here; the private constructor blocks instances.
     */
    private ImageResources() {}

    /**
     * The three upper-case fields point at resources of their own, apart from the camel-case and
     * imgly_icon_ fields for the same actions. Redo, for instance, has REDO_ICON, redoIcon and
     * imgly_icon_redo, three different drawables.
     */
    public static final int PLAY_PAUSE_ICON = R.drawable.imgly_p_l_a_y_p_a_u_s_e_i_c_o_n;
    public static final int REDO_ICON = R.drawable.imgly_r_e_d_o_i_c_o_n;
    public static final int UNDO_ICON = R.drawable.imgly_u_n_d_o_i_c_o_n;
    public static final int adjustmentToolIcon = R.drawable.imgly_adjustment_tool_icon;
    public static final int audioOverlayToolIcon = R.drawable.imgly_audio_overlay_tool_icon;
    public static final int bgRemovalIcon = R.drawable.imgly_bg_removal_icon;
    public static final int brushToolIcon = R.drawable.imgly_brush_tool_icon;
    /**
     * colorFillBase and colorFillOverlay are two separate drawables, kept together as a base and
     * an overlay.
     */
    public static final int colorFillBase = R.drawable.imgly_color_fill_base;
    public static final int colorFillOverlay = R.drawable.imgly_color_fill_overlay;
    public static final int compositionToolIcon = R.drawable.imgly_composition_tool_icon;
    public static final int cropReset = R.drawable.imgly_crop_reset;
    public static final int filterToolIcon = R.drawable.imgly_filter_tool_icon;
    /**
     * The first, second and third frame option icons are three separate resources, one per frame
     * option.
     */
    public static final int firstFrameOptionIcon = R.drawable.imgly_first_frame_option_icon;
    public static final int focusToolIcon = R.drawable.imgly_focus_tool_icon;
    public static final int frameToolIcon = R.drawable.imgly_frame_tool_icon;
    public static final int gestureOverlayIcon = R.drawable.imgly_gesture_overlay_icon;
    /**
     * These fields keep the resource's own imgly_icon_ name as the field name, unlike the
     * camel-case fields around them.
     */
    public static final int imgly_icon_brush_size = R.drawable.imgly_icon_brush_size;
    public static final int imgly_icon_brush_hardness = R.drawable.imgly_icon_brush_hardness;
    public static final int imgly_icon_delete = R.drawable.imgly_icon_delete;
    public static final int imgly_icon_redo = R.drawable.imgly_icon_redo;
    public static final int imgly_icon_to_front = R.drawable.imgly_icon_to_front;
    public static final int imgly_icon_undo = R.drawable.imgly_icon_undo;
    public static final int muteUnmuteIcon = R.drawable.imgly_mute_unmute_icon;
    public static final int overlayToolIcon = R.drawable.imgly_overlay_tool_icon;
    public static final int playPauseOptionIcon = R.drawable.imgly_play_pause_option_icon;
    public static final int redoIcon = R.drawable.imgly_redo_icon;
    public static final int secondFrameOptionIcon = R.drawable.imgly_second_frame_option_icon;
    public static final int stickerToolIcon = R.drawable.imgly_sticker_tool_icon;
    public static final int textDesignToolIcon = R.drawable.imgly_text_design_tool_icon;
    public static final int textToolIcon = R.drawable.imgly_text_tool_icon;
    public static final int thirdFrameOptionIcon = R.drawable.imgly_third_frame_option_icon;
    public static final int toFrontIcon = R.drawable.imgly_to_front_icon;
    public static final int transformToolIcon = R.drawable.imgly_transform_tool_icon;
    public static final int trimToolIcon = R.drawable.imgly_trim_tool_icon;
    public static final int undoIcon = R.drawable.imgly_undo_icon;
}
