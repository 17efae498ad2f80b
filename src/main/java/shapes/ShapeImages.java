/*
 * Gives short field names to the drawable ids of the shape sticker images: badges, arrows and
 * sprays. Each field copies one R.drawable id whose resource suffix matches the field name. The
 * class holds only these static ids.
 */
package shapes;

import com.ethiotelecom.androidsync.R;

/**
 * Drawable ids of the editor's shape images, one per asset id of ShapeStickerAssets.
 */
public final class ShapeImages {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ShapeImages() {}

    /**
     * The declaration order is not numeric; nothing in this class depends on it.
     */
    public static final int badge01 = R.drawable.imgly_sticker_shapes_badge_01;
    public static final int badge04 = R.drawable.imgly_sticker_shapes_badge_04;
    public static final int badge12 = R.drawable.imgly_sticker_shapes_badge_12;
    public static final int badge06 = R.drawable.imgly_sticker_shapes_badge_06;
    public static final int badge13 = R.drawable.imgly_sticker_shapes_badge_13;
    public static final int badge36 = R.drawable.imgly_sticker_shapes_badge_36;
    public static final int badge08 = R.drawable.imgly_sticker_shapes_badge_08;
    public static final int badge11 = R.drawable.imgly_sticker_shapes_badge_11;
    public static final int badge35 = R.drawable.imgly_sticker_shapes_badge_35;
    public static final int badge28 = R.drawable.imgly_sticker_shapes_badge_28;
    public static final int badge32 = R.drawable.imgly_sticker_shapes_badge_32;
    public static final int badge15 = R.drawable.imgly_sticker_shapes_badge_15;
    public static final int badge20 = R.drawable.imgly_sticker_shapes_badge_20;
    public static final int badge18 = R.drawable.imgly_sticker_shapes_badge_18;
    public static final int badge19 = R.drawable.imgly_sticker_shapes_badge_19;
    /**
     * The arrow and spray groups follow the same pattern: the digits in the name are the digits in
     * the resource name.
     */
    public static final int arrow02 = R.drawable.imgly_sticker_shapes_arrow_02;
    public static final int arrow03 = R.drawable.imgly_sticker_shapes_arrow_03;
    public static final int spray01 = R.drawable.imgly_sticker_shapes_spray_01;
    public static final int spray04 = R.drawable.imgly_sticker_shapes_spray_04;
    public static final int spray03 = R.drawable.imgly_sticker_shapes_spray_03;
}
