package resources;

import com.ethiotelecom.androidsync.R;

/**
 * Colours of the media section header.
 */
public final class ColorResources {
    public static final int sectionHeaderBackground = R.color.imp_section_header_background;
    public static final int sectionHeaderTitle = R.color.imp_section_header_title;
    public static final int sectionHeaderSubtitle = R.color.imp_section_header_subtitle;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int transferProgressBackground = com.ethiotelecom.androidsync.R.color.imp_transfer_progress_background;
}
