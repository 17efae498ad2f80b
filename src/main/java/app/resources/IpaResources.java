/*
 * Gives the 33 collage border textures field names, each copying the id of one drawable from the
 * generated R class. The fields stand alone, with no array or lookup, so code that picks a texture
 * by a number must map that number to a field itself.
 */
package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * The collage border textures, ipa1 to ipa33; placeholders of one colour each.
 */
public final class IpaResources {
    /**
     * Numbering starts at 1, so there is no ipa0. A caller counting from zero must add one, so its
     * index 4 means ipa5.
     */
    public static final int ipa1 = R.drawable.imp_ipa1;
    public static final int ipa2 = R.drawable.imp_ipa2;
    public static final int ipa3 = R.drawable.imp_ipa3;
    public static final int ipa4 = R.drawable.imp_ipa4;
    public static final int ipa5 = R.drawable.imp_ipa5;
    public static final int ipa6 = R.drawable.imp_ipa6;
    public static final int ipa7 = R.drawable.imp_ipa7;
    public static final int ipa8 = R.drawable.imp_ipa8;
    public static final int ipa9 = R.drawable.imp_ipa9;
    public static final int ipa10 = R.drawable.imp_ipa10;
    public static final int ipa11 = R.drawable.imp_ipa11;
    public static final int ipa12 = R.drawable.imp_ipa12;
    public static final int ipa13 = R.drawable.imp_ipa13;
    public static final int ipa14 = R.drawable.imp_ipa14;
    public static final int ipa15 = R.drawable.imp_ipa15;
    public static final int ipa16 = R.drawable.imp_ipa16;
    public static final int ipa17 = R.drawable.imp_ipa17;
    public static final int ipa18 = R.drawable.imp_ipa18;
    public static final int ipa19 = R.drawable.imp_ipa19;
    public static final int ipa20 = R.drawable.imp_ipa20;
    public static final int ipa21 = R.drawable.imp_ipa21;
    public static final int ipa22 = R.drawable.imp_ipa22;
    public static final int ipa23 = R.drawable.imp_ipa23;
    public static final int ipa24 = R.drawable.imp_ipa24;
    public static final int ipa25 = R.drawable.imp_ipa25;
    public static final int ipa26 = R.drawable.imp_ipa26;
    public static final int ipa27 = R.drawable.imp_ipa27;
    public static final int ipa28 = R.drawable.imp_ipa28;
    public static final int ipa29 = R.drawable.imp_ipa29;
    public static final int ipa30 = R.drawable.imp_ipa30;
    public static final int ipa31 = R.drawable.imp_ipa31;
    public static final int ipa32 = R.drawable.imp_ipa32;
    /**
     * ipa33 is the last field, so any number above 33 has no drawable here.
     */
    public static final int ipa33 = R.drawable.imp_ipa33;
}
