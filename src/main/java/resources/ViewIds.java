/*
 * Maps view ids of the story SDK's layouts to the field names its classes look them up by, each
 * field reading one generated id from the app's R class. Field names mix snake case and camel case
 * because each matches a caller's name, while every resource name carries the imp_ prefix.
 */
package resources;

/**
 * Resources of the story SDK, under the names its classes use.
 */
public final class ViewIds {

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int action_button = com.ethiotelecom.androidsync.R.id.imp_action_button;
    public static final int add_button = com.ethiotelecom.androidsync.R.id.imp_add_button;
    public static final int artwork_image = com.ethiotelecom.androidsync.R.id.imp_artwork_image;
    public static final int aspect_ratio_layout = com.ethiotelecom.androidsync.R.id.imp_aspect_ratio_layout;
    /**
     * cancelButton is camel case in Java, but its resource is imp_cancel_button, as with the other
     * camel-case fields. Renaming a field therefore leaves the layout's id untouched.
     */
    public static final int cancelButton = com.ethiotelecom.androidsync.R.id.imp_cancel_button;
    public static final int checked_button = com.ethiotelecom.androidsync.R.id.imp_checked_button;
    public static final int close_button = com.ethiotelecom.androidsync.R.id.imp_close_button;
    /**
     * The five contentOverlay fields after this one name the overlay's parts: aux button, button,
     * image, message and title.
     */
    public static final int contentOverlay = com.ethiotelecom.androidsync.R.id.imp_content_overlay;
    public static final int contentOverlayAuxButton = com.ethiotelecom.androidsync.R.id.imp_content_overlay_aux_button;
    public static final int contentOverlayButton = com.ethiotelecom.androidsync.R.id.imp_content_overlay_button;
    public static final int contentOverlayImage = com.ethiotelecom.androidsync.R.id.imp_content_overlay_image;
    public static final int contentOverlayMessage = com.ethiotelecom.androidsync.R.id.imp_content_overlay_message;
    public static final int contentOverlayTitle = com.ethiotelecom.androidsync.R.id.imp_content_overlay_title;
    /**
     * count_label and duration_label are separate ids, each naming its own label.
     */
    public static final int count_label = com.ethiotelecom.androidsync.R.id.imp_count_label;
    public static final int customActionButton = com.ethiotelecom.androidsync.R.id.imp_custom_action_button;
    public static final int done_button = com.ethiotelecom.androidsync.R.id.imp_done_button;
    public static final int duration_label = com.ethiotelecom.androidsync.R.id.imp_duration_label;
    public static final int editOptionList = com.ethiotelecom.androidsync.R.id.imp_edit_option_list;
    public static final int imageView = com.ethiotelecom.androidsync.R.id.imp_image_view;
    public static final int item_container = com.ethiotelecom.androidsync.R.id.imp_item_container;
    /**
     * loadingContainer and mediaLoadingView are separate ids, so a lookup of one never returns the
     * other's view.
     */
    public static final int loadingContainer = com.ethiotelecom.androidsync.R.id.imp_loading_container;
    public static final int mediaLoadingView = com.ethiotelecom.androidsync.R.id.imp_media_loading_view;
    public static final int optionButton = com.ethiotelecom.androidsync.R.id.imp_option_button;
    public static final int placeholder = com.ethiotelecom.androidsync.R.id.imp_placeholder;
    public static final int play_overlay = com.ethiotelecom.androidsync.R.id.imp_play_overlay;
    public static final int poster_image = com.ethiotelecom.androidsync.R.id.imp_poster_image;
    public static final int progressBar = com.ethiotelecom.androidsync.R.id.imp_progress_bar;
    public static final int range_selector = com.ethiotelecom.androidsync.R.id.imp_range_selector;
    public static final int saveButton = com.ethiotelecom.androidsync.R.id.imp_save_button;
    public static final int shareButton = com.ethiotelecom.androidsync.R.id.imp_share_button;
    public static final int subtitle_text = com.ethiotelecom.androidsync.R.id.imp_subtitle_text;
    /**
     * tableView and table_view both read imp_table_view. They hold the same value, and
     * findViewById with either returns the same view.
     */
    public static final int tableView = com.ethiotelecom.androidsync.R.id.imp_table_view;
    public static final int table_view = com.ethiotelecom.androidsync.R.id.imp_table_view;
    public static final int texture_view = com.ethiotelecom.androidsync.R.id.imp_texture_view;
    public static final int time_view = com.ethiotelecom.androidsync.R.id.imp_time_view;
    /**
     * title, title_label and title_text are three different ids, not aliases, so each names its
     * own view and a layout may hold all three.
     */
    public static final int title = com.ethiotelecom.androidsync.R.id.imp_title;
    public static final int title_label = com.ethiotelecom.androidsync.R.id.imp_title_label;
    public static final int title_text = com.ethiotelecom.androidsync.R.id.imp_title_text;
}
