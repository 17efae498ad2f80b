package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * The certificates a font provider must be signed with for the story SDK to take its fonts.
 */
public final class FontCertificates {
    public static final int certificates = R.array.imp_font_certificates;
}
