/*
 * Holds drawable ids for four frame styles, each split into eight pieces (four corners and four
 * edges), named by style plus position, such as diaTop and diaTopLeft. FrameAssets reads only each
 * style's TopLeft piece, as its list preview.
 */
package frames;

import com.ethiotelecom.androidsync.R;

/**
 * Drawable ids of the editor's frame images, the parts of the patch frames of FrameAssetRegistry.
 */
public final class FrameImages {
    /**
     * Private so no instance is made; the class carries only constants.
     */
    private FrameImages() {}

    /**
     * Within each style the fields run alphabetically by position: Bottom, BottomLeft,
     * BottomRight, Left, Right, Top, TopLeft, TopRight. A new style is easiest to check when it
     * follows the same eight names.
     */
    public static final int artDecorBottom = R.drawable.imgly_frame_art_decor_bottom;
    public static final int artDecorBottomLeft = R.drawable.imgly_frame_art_decor_bottom_left;
    public static final int artDecorBottomRight = R.drawable.imgly_frame_art_decor_bottom_right;
    public static final int artDecorLeft = R.drawable.imgly_frame_art_decor_left;
    public static final int artDecorRight = R.drawable.imgly_frame_art_decor_right;
    public static final int artDecorTop = R.drawable.imgly_frame_art_decor_top;
    /**
     * Also the art decor preview in FrameAssets, so renaming this field or its drawable breaks
     * that file's build too.
     */
    public static final int artDecorTopLeft = R.drawable.imgly_frame_art_decor_top_left;
    public static final int artDecorTopRight = R.drawable.imgly_frame_art_decor_top_right;
    public static final int blackPassepartoutBottom = R.drawable.imgly_frame_black_passepartout_bottom;
    public static final int blackPassepartoutBottomLeft = R.drawable.imgly_frame_black_passepartout_bottom_left;
    public static final int blackPassepartoutBottomRight = R.drawable.imgly_frame_black_passepartout_bottom_right;
    public static final int blackPassepartoutLeft = R.drawable.imgly_frame_black_passepartout_left;
    public static final int blackPassepartoutRight = R.drawable.imgly_frame_black_passepartout_right;
    public static final int blackPassepartoutTop = R.drawable.imgly_frame_black_passepartout_top;
    /**
     * Preview image of the black passepartout entry in FrameAssets.
     */
    public static final int blackPassepartoutTopLeft = R.drawable.imgly_frame_black_passepartout_top_left;
    public static final int blackPassepartoutTopRight = R.drawable.imgly_frame_black_passepartout_top_right;
    public static final int diaBottom = R.drawable.imgly_frame_dia_bottom;
    public static final int diaBottomLeft = R.drawable.imgly_frame_dia_bottom_left;
    public static final int diaBottomRight = R.drawable.imgly_frame_dia_bottom_right;
    public static final int diaLeft = R.drawable.imgly_frame_dia_left;
    public static final int diaRight = R.drawable.imgly_frame_dia_right;
    public static final int diaTop = R.drawable.imgly_frame_dia_top;
    /**
     * Preview image of the dia entry in FrameAssets.
     */
    public static final int diaTopLeft = R.drawable.imgly_frame_dia_top_left;
    public static final int diaTopRight = R.drawable.imgly_frame_dia_top_right;
    public static final int woodPassepartoutBottom = R.drawable.imgly_frame_wood_passepartout_bottom;
    public static final int woodPassepartoutBottomLeft = R.drawable.imgly_frame_wood_passepartout_bottom_left;
    public static final int woodPassepartoutBottomRight = R.drawable.imgly_frame_wood_passepartout_bottom_right;
    public static final int woodPassepartoutLeft = R.drawable.imgly_frame_wood_passepartout_left;
    public static final int woodPassepartoutRight = R.drawable.imgly_frame_wood_passepartout_right;
    public static final int woodPassepartoutTop = R.drawable.imgly_frame_wood_passepartout_top;
    /**
     * Preview image of the wood passepartout entry in FrameAssets.
     */
    public static final int woodPassepartoutTopLeft = R.drawable.imgly_frame_wood_passepartout_top_left;
    /**
     * These ids come from the build's R class and can change between builds, so they suit lookups
     * at run time, not storage.
     */
    public static final int woodPassepartoutTopRight = R.drawable.imgly_frame_wood_passepartout_top_right;
}
