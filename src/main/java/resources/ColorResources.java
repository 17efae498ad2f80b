package resources;

import com.ethiotelecom.androidsync.R;

/**
 * Colours of the media section header.
 */
public final class ColorResources {
    public static final int sectionHeaderBackground = R.color.imp_section_header_background;
    public static final int sectionHeaderTitle = R.color.imp_section_header_title;
    public static final int sectionHeaderSubtitle = R.color.imp_section_header_subtitle;
}
