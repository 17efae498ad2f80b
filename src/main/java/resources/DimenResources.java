package resources;

import com.ethiotelecom.androidsync.R;

/**
 * Dimensions of the media section header.
 */
public final class DimenResources {
    public static final int sectionHeaderPaddingLeft = R.dimen.imp_section_header_padding_left;
    public static final int sectionHeaderPaddingRight = R.dimen.imp_section_header_padding_right;
    public static final int sectionHeaderPaddingVertical = R.dimen.imp_section_header_padding_vertical;
    public static final int sectionHeaderTitleTextSize = R.dimen.imp_section_header_title_text_size;
    public static final int sectionHeaderSubtitleTextSize = R.dimen.imp_section_header_subtitle_text_size;
    public static final int sectionHeaderButtonPaddingLeft = R.dimen.imp_section_header_button_padding_left;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int transferProgressPadding = com.ethiotelecom.androidsync.R.dimen.imp_transfer_progress_padding;
    public static final int transferProgressTextSize = com.ethiotelecom.androidsync.R.dimen.imp_transfer_progress_text_size;
}
