/*
 * Adds 20 shape stickers to the ImageStickerAsset map of the AssetConfig settings. Each has an id
 * of imgly_sticker_shapes_ plus a name and a two-digit number, the matching ShapeImages field, and
 * OPTION_MODE.COLORIZED_STICKER. The single static method keeps no state and passes the entries to
 * b in the order written.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;
import shapes.ShapeImages;

final class ShapeStickerAssets {

    /**
     * Returns nothing, and a null settings throws immediately, because getSettings is called on it
     * first.
     */
    static void addShapeStickers(SettingsHolderInterface settings) {
        // Fetched once and reused for all 20 calls. EmoticonStickerAssets fills the same map type,
        // with ids under a different prefix.
        ConfigMap map = settings.getSettings(AssetConfig.class).getConfigMap(ImageStickerAsset.class);
        // Naming rule, traced: badge_01 becomes the field badge01 by dropping the underscore and
        // keeping the leading zero.
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_01",
                ShapeImages.badge01,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_04",
                ShapeImages.badge04,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        // The numbers do not run in ascending order: 12 comes before 06, and later 36 comes before
        // 08, so a badge's position cannot be worked out from its number.
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_12",
                ShapeImages.badge12,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_06",
                ShapeImages.badge06,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_13",
                ShapeImages.badge13,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_36",
                ShapeImages.badge36,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_08",
                ShapeImages.badge08,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_11",
                ShapeImages.badge11,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        // There are fifteen badge entries in all, numbered between 01 and 36 with many numbers
        // unused, so the ids are not sequential.
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_35",
                ShapeImages.badge35,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_28",
                ShapeImages.badge28,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_32",
                ShapeImages.badge32,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_15",
                ShapeImages.badge15,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_20",
                ShapeImages.badge20,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_18",
                ShapeImages.badge18,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_badge_19",
                ShapeImages.badge19,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        // Two arrow entries start here, arrow_02 and arrow_03, backed by the fields arrow02 and
        // arrow03.
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_arrow_02",
                ShapeImages.arrow02,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_arrow_03",
                ShapeImages.arrow03,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        // Three spray entries close the list, again out of numeric order: 01, 04, then 03.
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_spray_01",
                ShapeImages.spray01,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_spray_04",
                ShapeImages.spray04,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
        // Last entry; all 20 ids above are distinct, and every entry uses COLORIZED_STICKER.
        map.b(new ImageStickerAsset(
                "imgly_sticker_shapes_spray_03",
                ShapeImages.spray03,
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
        ));
    }
}
