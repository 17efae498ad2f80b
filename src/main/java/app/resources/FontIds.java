/*
 * Maps constant names to the id-type resources that stand for the downloadable title fonts, so
 * code can name a font as FontIds.OSWALD rather than reach into the generated R class. Each field
 * only copies an integer id. Nothing here loads a font or checks that a provider offers it, and
 * the values are R.id entries, not R.font resources.
 */
package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Identifiers of the downloadable fonts the story SDK offers for titles.
 */
public final class FontIds {
    /**
     * The values are whatever ids the resource build assigns, and they can change from one build
     * to the next. Compare them only with ids from the same build, and do not store them as a
     * lasting key.
     */
    public static final int ALEGREYA = R.id.imp_font_alegreya;
    public static final int ARIMA_MADURAI = R.id.imp_font_arima_madurai;
    public static final int ATMA = R.id.imp_font_atma;
    public static final int BANGERS = R.id.imp_font_bangers;
    public static final int BLACK_OPS_ONE = R.id.imp_font_black_ops_one;
    public static final int CHANGA = R.id.imp_font_changa;
    public static final int EATER = R.id.imp_font_eater;
    public static final int HANALEI = R.id.imp_font_hanalei;
    public static final int INKNUT_ANTIQUA = R.id.imp_font_inknut_antiqua;
    public static final int ITALIANNO = R.id.imp_font_italianno;
    public static final int MEDIEVALSHARP = R.id.imp_font_medievalsharp;
    public static final int MERRIWEATHER = R.id.imp_font_merriweather;
    public static final int MITR = R.id.imp_font_mitr;
    public static final int MONTSERRAT = R.id.imp_font_montserrat;
    public static final int MONTSERRAT_ALTERNATES = R.id.imp_font_montserrat_alternates;
    /**
     * Weight and style have their own ids, as with MONTSERRAT and MONTSERRAT_BOLD and the five
     * ROBOTO fields below, so a bold title is chosen by picking a different id.
     */
    public static final int MONTSERRAT_BOLD = R.id.imp_font_montserrat_bold;
    public static final int OPEN_SANS = R.id.imp_font_open_sans;
    public static final int OPEN_SANS_BOLD = R.id.imp_font_open_sans_bold;
    public static final int OSWALD = R.id.imp_font_oswald;
    public static final int PRIDI = R.id.imp_font_pridi;
    public static final int PRINCESS_SOFIA = R.id.imp_font_princess_sofia;
    public static final int RALEWAY = R.id.imp_font_raleway;
    public static final int RIBEYE = R.id.imp_font_ribeye;
    public static final int RIBEYE_MARROW = R.id.imp_font_ribeye_marrow;
    public static final int ROBOTO_BOLD = R.id.imp_font_roboto_bold;
    public static final int ROBOTO_BOLD_ITALIC = R.id.imp_font_roboto_bold_italic;
    public static final int ROBOTO_ITALIC = R.id.imp_font_roboto_italic;
    public static final int ROBOTO_MONO = R.id.imp_font_roboto_mono;
    public static final int ROBOTO_REGULAR = R.id.imp_font_roboto_regular;
    public static final int SACRAMENTO = R.id.imp_font_sacramento;
    public static final int VOLLKORN = R.id.imp_font_vollkorn;
}
