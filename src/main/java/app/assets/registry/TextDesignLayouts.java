/*
 * Registers the text design layouts with the AssetConfig settings in one addConfigs call. Each
 * call of addTextDesigns creates a fresh instance of every layout class. Unlike the sticker and
 * blend mode setup, it does not go through a config map and b; the layouts are handed to
 * AssetConfig directly.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocks;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocksCondensed;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocksLight;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignCelebrate;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignCelebrateSimple;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignEqualWidth;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignEqualWidthFat;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMasked;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedBadge;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedSpeechBubble;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedSpeechBubbleComic;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMultiline;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignParticles;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignRotated;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignSunshine;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignWatercolor;
import ly.img.android.pesdk.backend.text_design.layout.legacy.TextDesignBlocksLight_V3_5_0;
import ly.img.android.pesdk.backend.text_design.layout.legacy.TextDesignSunshine_V3_5_0;

/**
 * Holds no fields; its one static method does all the work.
 */
class TextDesignLayouts {

    /**
     * settings must be non-null, because getSettings is called on it first. The 18 instances are
     * built left to right in argument order before addConfigs runs, and nothing is returned.
     */
    static void addTextDesigns(SettingsHolderInterface settings) {
        // All 18 layouts go to addConfigs in a single call. BlocksLight and Sunshine each appear twice, as
        // the current class and as the V3_5_0 class from the legacy package, and each legacy class
        // directly follows its current counterpart.
        settings.getSettings(AssetConfig.class).addConfigs(
                new TextDesignBlocks(),
                new TextDesignBlocksCondensed(),
                new TextDesignBlocksLight(),
                new TextDesignBlocksLight_V3_5_0(),
                new TextDesignCelebrate(),
                new TextDesignCelebrateSimple(),
                new TextDesignEqualWidth(),
                new TextDesignEqualWidthFat(),
                new TextDesignMasked(),
                new TextDesignMaskedBadge(),
                new TextDesignMaskedSpeechBubble(),
                new TextDesignMaskedSpeechBubbleComic(),
                new TextDesignMultiline(),
                new TextDesignParticles(),
                new TextDesignRotated(),
                new TextDesignSunshine(),
                new TextDesignSunshine_V3_5_0(),
                new TextDesignWatercolor()
        );
    }
}
