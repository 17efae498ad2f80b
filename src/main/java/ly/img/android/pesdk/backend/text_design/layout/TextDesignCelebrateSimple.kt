/*
 * Lays out a celebration-style text design with an ornament row on top and at most one masked
 * block line among the text lines. layoutLines picks a decoration from imageSources, builds a
 * flipped DecorativeRow from it and puts that row in front of the lines the parent class builds.
 * The parent calls createLine for each line, where short lines may switch font and one eligible
 * line may become a block. Both pseudo-random sources are registered in randomizers, so their
 * draws come from the design's shared random setup.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.type.Words
import attributes.TextAttributes
import textline.TextLine
import decorative.DecorativeRow
import utils.getAssetById
import pseudorandom.PseudoRandomBoolean
import pseudorandom.PseudoRandomList
import pseudorandom.registerIn

open class TextDesignCelebrateSimple : TextDesignCelebrate {
    /**
     * Candidates for the top ornament; pseudoTypeRandom reads this list through its lambda.
     */
    var imageSources: List<ImageSource> = listOf(DecorativeRow.STAR_SIMPLE, DecorativeRow.STAR_RAYS, DecorativeRow.LEAVES)
        private set

    constructor() : this(IDENTIFIER, DEFAULT_FONTS)

    constructor(inParcel: Parcel) : super(inParcel) {
        // Zero padding on all four sides, set the same way in both constructors so a design
        // restored from a Parcel matches a new one.
        padding.set(0f, 0f, 0f, 0f)
    }

    constructor(identifier: String, defaultFonts: List<String>) : super(identifier, defaultFonts, TextDesignCelebrate.defaultImages()) {
        padding.set(0f, 0f, 0f, 0f)
    }

    private val pseudoTypeRandom: PseudoRandomList<ImageSource> = PseudoRandomList { imageSources }.registerIn(randomizers)
    /**
     * Drawn once for every line in createLine; its result only matters for the first line that
     * also meets the other block conditions.
     */
    private val pseudoRandomBoolean: PseudoRandomBoolean = PseudoRandomBoolean(2, 1).registerIn(randomizers)

    override fun layoutLines(
        wordsList: ArrayList<Words>,
        maxWidth: Float
    ): MutableList<TextLine> {
        expandLineCount = true
        val source = pseudoTypeRandom.next()
        // The row spans the full width and gets half of it as its second size argument; for
        // example, a maxWidth of 800 gives 400.
        val firstLine = DecorativeRow(maxWidth, maxWidth * 0.5f, source, true)
        firstLine.flipVertically()

        val textLineList = super.layoutLines(wordsList, maxWidth)
        // Index 0 puts the ornament above all text lines the parent produced.
        textLineList.add(0, firstLine)

        return textLineList
    }

    override fun createLine(
        wordsList: Words,
        lineIndex: Int,
        maxWidth: Float,
        attributes: TextAttributes
    ): TextLine {
        val numberOfCharacters = wordsList.countNumberOfCharacters()

        // Lines under four characters, for example a three-character word, use the rasa regular
        // font instead of the font chosen so far.
        if (numberOfCharacters < 4) {
            attributes.font = assetConfig.getAssetById(FontAsset::class, "imgly_font_rasa_regular")
        }

        // Drawn on every line so the random sequence stays stable.
        val asBlock = pseudoRandomBoolean.next()

        // A block needs fewer than 13 characters, no earlier block line and a true draw; a
        // six-character line such as HOORAY qualifies when the other two hold, while a
        // 14-character line always goes to the parent.
        return if (numberOfCharacters < 13
            && !hasBlockLine() && asBlock
        ) {
            createBlockLine(
                wordsList,
                TextDesignBlocks.TextMaskType.masked,
                maxWidth,
                attributes
            )
        } else {
            super.createLine(wordsList, lineIndex, maxWidth, attributes)
        }
    }

    companion object {
        /**
         * The identifier to find this [TextDesign]
         */
        const val IDENTIFIER = "imgly_text_design_celebrate_simple"
        private val DEFAULT_FONTS = listOf("imgly_font_amberlight", "imgly_font_rasa_regular")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignCelebrateSimple> = object : Parcelable.Creator<TextDesignCelebrateSimple> {
            override fun createFromParcel(inParcel: Parcel) = TextDesignCelebrateSimple(inParcel)

            override fun newArray(size: Int): Array<TextDesignCelebrateSimple?> =
                Array(size) { null }
        }
    }
}
