/*
 * Adds 58 emoticon stickers to the ImageStickerAsset map of the AssetConfig settings, each then
 * passed to b on that map. Every entry is built from three parts: an id made of
 * imgly_sticker_emoticons_ plus a snake_case name, the EmoticonImages field holding the camelCase
 * form of that name, and OPTION_MODE.NO_OPTIONS. The class keeps no state; its one static method
 * does all the work in a fixed sequence.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;
import emoticons.EmoticonImages;

final class EmoticonStickerAssets {

    /**
     * Returns nothing; its only effect is the 58 calls below. A null settings throws at once,
     * because getSettings is called on it first.
     */
    static void addEmoticonStickers(SettingsHolderInterface settings) {
        // Fetched once and shared by all 58 calls. ShapeStickerAssets requests the same
        // ImageStickerAsset map type, and the two files keep their ids apart by prefix: emoticons
        // here, shapes there.
        ConfigMap map = settings.getSettings(AssetConfig.class).getConfigMap(ImageStickerAsset.class);
        // Every entry in this method uses NO_OPTIONS, unlike the shape stickers, which all use
        // COLORIZED_STICKER.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_grin",
                        EmoticonImages.grin,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // One-word names such as laugh keep the same spelling in the id suffix and in the field
        // name.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_laugh",
                        EmoticonImages.laugh,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_smile",
                        EmoticonImages.smile,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_wink",
                        EmoticonImages.wink,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // Worked example of the naming rule: the id suffix tongue_out_wink drops each underscore
        // and capitalises the letter after it, giving the field tongueOutWink.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_tongue_out_wink",
                        EmoticonImages.tongueOutWink,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_angel",
                        EmoticonImages.angel,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // kisses here and kiss two entries later are separate ids with separate images. Respelling
        // either one as the other would give two entries the same id.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_kisses",
                        EmoticonImages.kisses,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_loving",
                        EmoticonImages.loving,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_kiss",
                        EmoticonImages.kiss,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_wave",
                        EmoticonImages.wave,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // Entries reach b in the order these calls are written, so moving a block changes that
        // sequence.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_nerd",
                        EmoticonImages.nerd,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_cool",
                        EmoticonImages.cool,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_blush",
                        EmoticonImages.blush,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_duckface",
                        EmoticonImages.duckface,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // furious, angry and the later steaming_furious are three distinct ids and fields.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_furious",
                        EmoticonImages.furious,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_angry",
                        EmoticonImages.angry,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // Two-word rule again: steaming_furious becomes steamingFurious.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_steaming_furious",
                        EmoticonImages.steamingFurious,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_sad",
                        EmoticonImages.sad,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_anxious",
                        EmoticonImages.anxious,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // cry and the later loud_cry differ only by the loud_ prefix; the fields are cry and
        // loudCry.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_cry",
                        EmoticonImages.cry,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_sobbing",
                        EmoticonImages.sobbing,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_loud_cry",
                        EmoticonImages.loudCry,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // wide_grin is a separate id from grin at the top of the list and maps to the field
        // wideGrin.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_wide_grin",
                        EmoticonImages.wideGrin,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_impatient",
                        EmoticonImages.impatient,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_tired",
                        EmoticonImages.tired,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // asleep and sleepy share a stem but are distinct ids backed by distinct fields.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_asleep",
                        EmoticonImages.asleep,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_sleepy",
                        EmoticonImages.sleepy,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_deceased",
                        EmoticonImages.deceased,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_attention",
                        EmoticonImages.attention,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_question",
                        EmoticonImages.question,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // Longest name in the list: four words joined by three underscores, which become the field
        // notSpeakingToYou.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_not_speaking_to_you",
                        EmoticonImages.notSpeakingToYou,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_sick",
                        EmoticonImages.sick,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // From pumpkin through hitman every name is a single word, so the id suffix and the field
        // name are spelled alike.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_pumpkin",
                        EmoticonImages.pumpkin,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_boxer",
                        EmoticonImages.boxer,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_idea",
                        EmoticonImages.idea,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_smoking",
                        EmoticonImages.smoking,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_beer",
                        EmoticonImages.beer,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_skateboard",
                        EmoticonImages.skateboard,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_guitar",
                        EmoticonImages.guitar,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_music",
                        EmoticonImages.music,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_sunbathing",
                        EmoticonImages.sunbathing,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_hippie",
                        EmoticonImages.hippie,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // The id suffix and the field are both spelled humourous; a rename has to change both to
        // keep the naming rule.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_humourous",
                        EmoticonImages.humourous,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_hitman",
                        EmoticonImages.hitman,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // Another two-word name: the underscore form in this id becomes camelCase in its field.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_harry_potter",
                        EmoticonImages.harryPotter,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_business",
                        EmoticonImages.business,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_batman",
                        EmoticonImages.batman,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_skull",
                        EmoticonImages.skull,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // From skull through star the names are single words again, so no case conversion applies.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_ninja",
                        EmoticonImages.ninja,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_masked",
                        EmoticonImages.masked,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_alien",
                        EmoticonImages.alien,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_wrestler",
                        EmoticonImages.wrestler,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_devil",
                        EmoticonImages.devil,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_star",
                        EmoticonImages.star,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // baby_chicken and the final chicken entry are separate ids, mapped to the fields
        // babyChicken and chicken.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_baby_chicken",
                        EmoticonImages.babyChicken,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_rabbit",
                        EmoticonImages.rabbit,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_pig",
                        EmoticonImages.pig,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
        // Last of the 58 entries; all 58 ids above are distinct, so a new emoticon needs one more
        // call of this form with an id not used here.
        map.b(
                new ImageStickerAsset(
                        "imgly_sticker_emoticons_chicken",
                        EmoticonImages.chicken,
                        ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                ));
    }
}
