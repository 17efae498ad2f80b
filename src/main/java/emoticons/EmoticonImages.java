/*
 * Exposes one int drawable resource id per emoticon image, each copied from the build's generated
 * R.drawable entry with the imgly_sticker_emoticons_ prefix. Callers read the static fields
 * directly. The fields share no state and need no call order, so any one of them can be used
 * alone.
 */
package emoticons;

import com.ethiotelecom.androidsync.R;

/**
 * Drawable ids of the editor's emoticon images, one per asset id of EmoticonStickerAssets.
 */
public final class EmoticonImages {
    /**
     * Private so no instance is made; the class only carries constants, read as
     * EmoticonImages.grin and so on.
     */
    private EmoticonImages() {}

    /**
     * Resource ids are generated at build time, so these values can differ between builds.
     * Anything stored across app updates should hold a name, not this int.
     */
    public static final int grin = R.drawable.imgly_sticker_emoticons_grin;
    public static final int laugh = R.drawable.imgly_sticker_emoticons_laugh;
    public static final int smile = R.drawable.imgly_sticker_emoticons_smile;
    public static final int wink = R.drawable.imgly_sticker_emoticons_wink;
    /**
     * Each field name is the drawable's suffix in camel case:
     * imgly_sticker_emoticons_tongue_out_wink becomes tongueOutWink. Keep that pattern when adding
     * an image so the field and the file stay easy to match.
     */
    public static final int tongueOutWink = R.drawable.imgly_sticker_emoticons_tongue_out_wink;
    public static final int angel = R.drawable.imgly_sticker_emoticons_angel;
    public static final int kisses = R.drawable.imgly_sticker_emoticons_kisses;
    public static final int loving = R.drawable.imgly_sticker_emoticons_loving;
    public static final int kiss = R.drawable.imgly_sticker_emoticons_kiss;
    public static final int wave = R.drawable.imgly_sticker_emoticons_wave;
    public static final int nerd = R.drawable.imgly_sticker_emoticons_nerd;
    public static final int cool = R.drawable.imgly_sticker_emoticons_cool;
    public static final int blush = R.drawable.imgly_sticker_emoticons_blush;
    public static final int duckface = R.drawable.imgly_sticker_emoticons_duckface;
    public static final int furious = R.drawable.imgly_sticker_emoticons_furious;
    public static final int angry = R.drawable.imgly_sticker_emoticons_angry;
    /**
     * Removing or renaming a drawable file removes its R.drawable entry, so the matching field
     * here then fails to compile rather than failing at run time.
     */
    public static final int steamingFurious = R.drawable.imgly_sticker_emoticons_steaming_furious;
    public static final int sad = R.drawable.imgly_sticker_emoticons_sad;
    public static final int anxious = R.drawable.imgly_sticker_emoticons_anxious;
    public static final int cry = R.drawable.imgly_sticker_emoticons_cry;
    public static final int sobbing = R.drawable.imgly_sticker_emoticons_sobbing;
    public static final int loudCry = R.drawable.imgly_sticker_emoticons_loud_cry;
    public static final int wideGrin = R.drawable.imgly_sticker_emoticons_wide_grin;
    public static final int impatient = R.drawable.imgly_sticker_emoticons_impatient;
    public static final int tired = R.drawable.imgly_sticker_emoticons_tired;
    public static final int asleep = R.drawable.imgly_sticker_emoticons_asleep;
    public static final int sleepy = R.drawable.imgly_sticker_emoticons_sleepy;
    public static final int deceased = R.drawable.imgly_sticker_emoticons_deceased;
    public static final int attention = R.drawable.imgly_sticker_emoticons_attention;
    public static final int question = R.drawable.imgly_sticker_emoticons_question;
    public static final int notSpeakingToYou = R.drawable.imgly_sticker_emoticons_not_speaking_to_you;
    public static final int sick = R.drawable.imgly_sticker_emoticons_sick;
    /**
     * Field order has no effect, because each field is an independent constant; any ordering of
     * emoticons in a list is set where the fields are read.
     */
    public static final int pumpkin = R.drawable.imgly_sticker_emoticons_pumpkin;
    public static final int boxer = R.drawable.imgly_sticker_emoticons_boxer;
    public static final int idea = R.drawable.imgly_sticker_emoticons_idea;
    public static final int smoking = R.drawable.imgly_sticker_emoticons_smoking;
    public static final int beer = R.drawable.imgly_sticker_emoticons_beer;
    public static final int skateboard = R.drawable.imgly_sticker_emoticons_skateboard;
    public static final int guitar = R.drawable.imgly_sticker_emoticons_guitar;
    public static final int music = R.drawable.imgly_sticker_emoticons_music;
    public static final int sunbathing = R.drawable.imgly_sticker_emoticons_sunbathing;
    public static final int hippie = R.drawable.imgly_sticker_emoticons_hippie;
    /**
     * Spelled as its drawable is named, because the field must reference the exact resource name,
     * whatever its spelling.
     */
    public static final int humourous = R.drawable.imgly_sticker_emoticons_humourous;
    public static final int hitman = R.drawable.imgly_sticker_emoticons_hitman;
    public static final int harryPotter = R.drawable.imgly_sticker_emoticons_harry_potter;
    public static final int business = R.drawable.imgly_sticker_emoticons_business;
    public static final int batman = R.drawable.imgly_sticker_emoticons_batman;
    public static final int skull = R.drawable.imgly_sticker_emoticons_skull;
    public static final int ninja = R.drawable.imgly_sticker_emoticons_ninja;
    public static final int masked = R.drawable.imgly_sticker_emoticons_masked;
    public static final int alien = R.drawable.imgly_sticker_emoticons_alien;
    public static final int wrestler = R.drawable.imgly_sticker_emoticons_wrestler;
    public static final int devil = R.drawable.imgly_sticker_emoticons_devil;
    public static final int star = R.drawable.imgly_sticker_emoticons_star;
    public static final int babyChicken = R.drawable.imgly_sticker_emoticons_baby_chicken;
    public static final int rabbit = R.drawable.imgly_sticker_emoticons_rabbit;
    public static final int pig = R.drawable.imgly_sticker_emoticons_pig;
    /**
     * A new emoticon needs both a drawable with the imgly_sticker_emoticons_ prefix and a field
     * here; the field alone has nothing to point at.
     */
    public static final int chicken = R.drawable.imgly_sticker_emoticons_chicken;
}
