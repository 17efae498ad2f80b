/*
 * Builds an all-caps design in which every line is a FlowTextLine at maxWidth, with a background
 * drawn from preset backgrounds. Text is uppercased during whitespace normalization, and
 * createLine lowercases it again for lines set in the petit formal script font. fontForLine lets
 * that script font appear once per layout: createLayout clears petitFormalUsed, and any later pick
 * of the script font in the same layout is replaced by bungee inline.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

import textlayout.TextLayout

import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignEqualWidthBackground
import ly.img.android.pesdk.backend.text_design.type.Words
import attributes.TextAttributes
import textline.TextLine
import textline.FlowTextLine
import utils.getAssetById
import pseudorandom.RandomFontSource
import pseudorandom.registerIn

open class TextDesignEqualWidth : TextDesign {
    /**
     * Assigned in both constructors because it has no initializer; registering it in randomizers
     * ties its draws to the design's shared random setup.
     */
    private val backgrounds: RandomFontSource<TextDesignEqualWidthBackground>

    constructor() : this(IDENTIFIER, DEFAULT_FONTS)

    constructor(inParcel: Parcel) : super(inParcel) {
        // Same values as the other constructor, so a design restored from a Parcel keeps them.
        lineHeight = 0.025f
        padding.setTop(0.1f)
        padding.setLeft(0.1f)
        padding.setRight(0.1f)
        padding.setBottom(0.1f)

        backgrounds = RandomFontSource { TextDesignEqualWidthBackground.presets }.registerIn(randomizers)
    }

    constructor(identifier: String, defaultFonts: List<String>) : super(identifier, defaultFonts) {
        lineHeight = 0.025f
        padding.setTop(0.1f)
        padding.setLeft(0.1f)
        padding.setRight(0.1f)
        padding.setBottom(0.1f)

        backgrounds = RandomFontSource { TextDesignEqualWidthBackground.presets }.registerIn(randomizers)
    }

    private var petitFormalUsed = false

    override fun fontForLine(index: Int, words: Words): FontAsset {
        val font = super.fontForLine(index, words)

        if (font.id == "imgly_font_petit_formal_script") {
            if (petitFormalUsed) {
                return assetConfig.getAssetById(FontAsset::class, "imgly_font_bungee_inline")
            }
            petitFormalUsed = true
        }
        return font
    }

    override fun createLayout(text: String, maxWidth: Float): TextLayout {
        // Cleared before delegating so each new text starts with the script font available again.
        petitFormalUsed = false
        return super.createLayout(text, maxWidth)
    }

    override fun getBackground(): TextDesignBackground? {
        // Each call takes the next preset from the registered source.
        return backgrounds.next()
    }

    override fun normalizeWhitespace(inputText: String): String {
        return super.normalizeWhitespace(inputText).toUpperCase()
    }

    override fun createLine(
        words: Words,
        lineIndex: Int,
        maxWidth: Float,
        attributes: TextAttributes
    ): TextLine {

        // Undoes the uppercasing from normalizeWhitespace, but only for lines in the script font.
        val dropWords = if (attributes.font.id == "imgly_font_petit_formal_script") {
            words.copyInLowerCase()
        } else {
            words
        }
        return FlowTextLine(
            dropWords,
            maxWidth,
            attributes
        )
    }

    companion object {
        /**
         * The identifier to find this [TextDesign]
         */
        const val IDENTIFIER = "imgly_text_design_equal_width"
        private val DEFAULT_FONTS = listOf("imgly_font_ultra", "imgly_font_bungee_inline", "imgly_font_petit_formal_script")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignEqualWidth> = object : Parcelable.Creator<TextDesignEqualWidth> {
            override fun createFromParcel(inParcel: Parcel) = TextDesignEqualWidth(inParcel)

            override fun newArray(size: Int): Array<TextDesignEqualWidth?> =
                Array(size) { null }
        }
    }
}
