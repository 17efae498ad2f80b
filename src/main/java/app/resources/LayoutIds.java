/*
 * Gives the story SDK's layouts the field names its code inflates them by, each field copying one
 * layout id from the generated R class. The mixed naming (camelCase, snake_case, upper case) is
 * kept as is because the field name is what readers refer to, so a field cannot be renamed without
 * changing its readers. The short R import and the fully qualified com.ethiotelecom.androidsync.R
 * name the same class, so both groups resolve the same way.
 */
package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Layouts of the story SDK, under the names its classes inflate them by.
 */
public final class LayoutIds {
    /**
     * Each value is an R.layout id meant for LayoutInflater. Passing it where a view id or
     * drawable id is expected still compiles, since all are int, but it fails at run time.
     */
    public static final int sliderEditor = R.layout.imp_slider_editor;
    /**
     * toast and toast_view further down copy two different resources, imp_toast and
     * imp_toast_view, so they are not interchangeable.
     */
    public static final int toast = R.layout.imp_toast;
    public static final int progress_dialog = R.layout.imp_progress_dialog;
    public static final int prompt = R.layout.imp_prompt;
    public static final int promptChoice = R.layout.imp_prompt_choice;
    public static final int optionDialog = R.layout.imp_option_dialog;
    public static final int optionItem = R.layout.imp_option_item;
    public static final int textInputDialog = R.layout.imp_text_input_dialog;
    /**
     * fontListItem, fontSelectionDialog and layoutFontDialog are three separate resources. Picking
     * the wrong one inflates a different view tree rather than raising an error.
     */
    public static final int fontListItem = R.layout.imp_font_list_item;
    public static final int filterItem = R.layout.imp_filter_item;
    public static final int cropOptionItem = R.layout.imp_crop_option_item;
    public static final int rotation_option_item = R.layout.imp_rotation_option_item;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int ATOMIC_VIEW_MENU_ITEM = com.ethiotelecom.androidsync.R.layout.imp_atomic_view_menu_item;
    /**
     * The ATOMIC_VIEW_MENU and ATOMIC_VIEW_POPUP_MENU panels and items are four distinct
     * resources, so changing one set leaves the other as it was.
     */
    public static final int ATOMIC_VIEW_MENU_PANEL = com.ethiotelecom.androidsync.R.layout.imp_atomic_view_menu_panel;
    public static final int ATOMIC_VIEW_POPUP_MENU_ITEM = com.ethiotelecom.androidsync.R.layout.imp_atomic_view_popup_menu_item;
    public static final int ATOMIC_VIEW_POPUP_MENU_PANEL = com.ethiotelecom.androidsync.R.layout.imp_atomic_view_popup_menu_panel;
    public static final int FRAGMENT_ADJUST_ANIMATION = com.ethiotelecom.androidsync.R.layout.imp_fragment_adjust_animation;
    public static final int FRAGMENT_ANIMATION_PREVIEW = com.ethiotelecom.androidsync.R.layout.imp_fragment_animation_preview;
    public static final int FRAGMENT_FILTERS = com.ethiotelecom.androidsync.R.layout.imp_fragment_filters;
    /**
     * activityAnimationEditor, FRAGMENT_ADJUST_ANIMATION and FRAGMENT_ANIMATION_PREVIEW are three
     * resources, not one layout reused.
     */
    public static final int activityAnimationEditor = com.ethiotelecom.androidsync.R.layout.imp_activity_animation_editor;
    public static final int coachMarkPopover = com.ethiotelecom.androidsync.R.layout.imp_coach_mark_popover;
    public static final int collageEditor = com.ethiotelecom.androidsync.R.layout.imp_collage_editor;
    public static final int collageLayoutController = com.ethiotelecom.androidsync.R.layout.imp_collage_layout_controller;
    /**
     * collageLayoutController, collageLayoutPage and collageLayoutThumbnail each copy their own
     * imp_collage_layout entry and are inflated separately.
     */
    public static final int collageLayoutPage = com.ethiotelecom.androidsync.R.layout.imp_collage_layout_page;
    public static final int collageLayoutThumbnail = com.ethiotelecom.androidsync.R.layout.imp_collage_layout_thumbnail;
    public static final int colorPickerOption = com.ethiotelecom.androidsync.R.layout.imp_color_picker_option;
    public static final int content_filter_view = com.ethiotelecom.androidsync.R.layout.imp_content_filter_view;
    public static final int cropFragment = com.ethiotelecom.androidsync.R.layout.imp_crop_fragment;
    public static final int editOptionItem = com.ethiotelecom.androidsync.R.layout.imp_edit_option_item;
    public static final int featuredTracksActivity = com.ethiotelecom.androidsync.R.layout.imp_featured_tracks_activity;
    public static final int featuredTracksView = com.ethiotelecom.androidsync.R.layout.imp_featured_tracks_view;
    public static final int fontSelectionDialog = com.ethiotelecom.androidsync.R.layout.imp_font_selection_dialog;
    public static final int fragment_stickers = com.ethiotelecom.androidsync.R.layout.imp_fragment_stickers;
    public static final int galleryLayout = com.ethiotelecom.androidsync.R.layout.imp_gallery_layout;
    public static final int layoutAudioItem = com.ethiotelecom.androidsync.R.layout.imp_layout_audio_item;
    public static final int layoutFontDialog = com.ethiotelecom.androidsync.R.layout.imp_layout_font_dialog;
    public static final int layoutStoryItem = com.ethiotelecom.androidsync.R.layout.imp_layout_story_item;
    public static final int layoutTextOverlay = com.ethiotelecom.androidsync.R.layout.imp_layout_text_overlay;
    public static final int markupFragment = com.ethiotelecom.androidsync.R.layout.imp_markup_fragment;
    public static final int mediaContentView = com.ethiotelecom.androidsync.R.layout.imp_media_content_view;
    public static final int mediaItemDownload = com.ethiotelecom.androidsync.R.layout.imp_media_item_download;
    /**
     * media_grid is a layout while the StyleRes field media_grid_modal_theme is a style, so the
     * two are passed to different calls despite the shared name.
     */
    public static final int media_grid = com.ethiotelecom.androidsync.R.layout.imp_media_grid;
    public static final int media_section_header = com.ethiotelecom.androidsync.R.layout.imp_media_section_header;
    public static final int mediaselect_modal = com.ethiotelecom.androidsync.R.layout.imp_mediaselect_modal;
    public static final int mediaselect_row = com.ethiotelecom.androidsync.R.layout.imp_mediaselect_row;
    public static final int photoCollageActivity = com.ethiotelecom.androidsync.R.layout.imp_photo_collage_activity;
    public static final int photoEditorActivity = com.ethiotelecom.androidsync.R.layout.imp_photo_editor_activity;
    public static final int photoViewFragment = com.ethiotelecom.androidsync.R.layout.imp_photo_view_fragment;
    public static final int scenePickerOption = com.ethiotelecom.androidsync.R.layout.imp_scene_picker_option;
    public static final int sectionHeaderView = com.ethiotelecom.androidsync.R.layout.imp_section_header_view;
    public static final int stickerEditor = com.ethiotelecom.androidsync.R.layout.imp_sticker_editor;
    public static final int stickerGroupHeader = com.ethiotelecom.androidsync.R.layout.imp_sticker_group_header;
    public static final int stickerGroupTab = com.ethiotelecom.androidsync.R.layout.imp_sticker_group_tab;
    public static final int stickerItem = com.ethiotelecom.androidsync.R.layout.imp_sticker_item;
    public static final int stickerPicker = com.ethiotelecom.androidsync.R.layout.imp_sticker_picker;
    /**
     * storyEditor and story_editor below both copy R.layout.imp_story_editor. Either name inflates
     * the same layout, and a change to that file affects readers of both.
     */
    public static final int storyEditor = com.ethiotelecom.androidsync.R.layout.imp_story_editor;
    public static final int storyEditorControls = com.ethiotelecom.androidsync.R.layout.imp_story_editor_controls;
    public static final int storyEditorHeader = com.ethiotelecom.androidsync.R.layout.imp_story_editor_header;
    public static final int story_editor = com.ethiotelecom.androidsync.R.layout.imp_story_editor;
    /**
     * story_editor_config is its own resource, imp_story_editor_config, not a variant reached
     * through story_editor.
     */
    public static final int story_editor_config = com.ethiotelecom.androidsync.R.layout.imp_story_editor_config;
    public static final int titleSlideEditor = com.ethiotelecom.androidsync.R.layout.imp_title_slide_editor;
    public static final int toast_view = com.ethiotelecom.androidsync.R.layout.imp_toast_view;
    public static final int video_trim_modal = com.ethiotelecom.androidsync.R.layout.imp_video_trim_modal;
    /**
     * Like every field here, this is only a number. Whether the layout exists is checked when the
     * resource build generates R, so deleting a layout breaks compilation here rather than at run
     * time.
     */
    public static final int waveform_view_controller = com.ethiotelecom.androidsync.R.layout.imp_waveform_view_controller;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int storyStyleItem = com.ethiotelecom.androidsync.R.layout.imp_story_style_item;
}
