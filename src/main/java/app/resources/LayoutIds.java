package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Layouts of the story SDK, under the names its classes inflate them by.
 */
public final class LayoutIds {
    public static final int toast = R.layout.imp_toast;
    public static final int progress_dialog = R.layout.imp_progress_dialog;
    public static final int prompt = R.layout.imp_prompt;
    public static final int promptChoice = R.layout.imp_prompt_choice;
    public static final int optionDialog = R.layout.imp_option_dialog;
    public static final int optionItem = R.layout.imp_option_item;
    public static final int textInputDialog = R.layout.imp_text_input_dialog;
    public static final int fontListItem = R.layout.imp_font_list_item;
    public static final int filterItem = R.layout.imp_filter_item;
    public static final int cropOptionItem = R.layout.imp_crop_option_item;
    public static final int rotation_option_item = R.layout.imp_rotation_option_item;
}
