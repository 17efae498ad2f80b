/*
 * Builds text rows as speech-bubble shapes. Each row takes a row type chosen by a seeded random
 * from pickRowTypes, gets its alignment from align and a line height of .9, and is flipped
 * according to isFlipped. The open members align, isFlipped and pickRowTypes are the hooks a
 * subclass overrides to change the bubble set or layout while createRow stays the same. Both
 * randomizers are registered in the inherited randomizers collection.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import attributes.TextAttributes
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words
import pseudorandom.PseudoRandomBoolean
import pseudorandom.registerIn
import random.SeededRandom
import textline.TextLine

open class TextDesignMaskedSpeechBubble : TextDesignMasked {

    /**
     * Read only through isFlipped, which draws a fresh value on every access, so each created row
     * gets its own flip.
     */
    private val flipRandom = PseudoRandomBoolean().registerIn(randomizers)

    private val decoRandom = SeededRandom().registerIn(randomizers)

    constructor() : this(DEFAULT_IDENTIFIER, DEFAULT_FONTS)

    /**
     * Returns whether the text should have the fixed width of the rendering view or not
     * Could be overloaded
     */
    override val isFixedWidth: Boolean get() = false

    /**
     * Returns the alignment of the text
     * Could be overloaded
     */
    open val align: Paint.Align get() = Paint.Align.LEFT

    /**
     * returns if the decorations should be flipped horizontally
     * Could be overloaded
     */
    open val isFlipped: Boolean get() = flipRandom.next()

    /**
     * returns a list of [RowType] to be picked for the currently used bubble template
     * Could be overloaded
     */
    open fun pickRowTypes(words: Words): List<TextDesignMasked.RowType> {
        return ROW_TYPES
    }

    protected override fun createRow(words: Words, index: Int, width: Float, attributes: TextAttributes): TextLine {
        // pickRowTypes is called anew for each row with that row's words, so an override can
        // choose a different list per row, as the comic subclass does by character count.
        val rowType = decoRandom.nextItem(pickRowTypes(words))

        // Written into the passed attributes in place, so the caller's object keeps this alignment
        // and line height after the call.
        attributes.alignment = align
        attributes.lineHeight = .9f

        // centerOffset scales the row type's offsetRatio by the row width; for example, a ratio of
        // .1 at a width of 400 shifts the center by 40.
        val row = TextDesignRowMultiline(
            words = words,
            width = width,
            attributes = attributes,
            image = rowType.imageSource,
            imageInsets = rowType.maskRect(width),
            capInsets = rowType.frameBounds,
            backgroundColor = -1,
            centerOffset = rowType.offsetRatio * width,
            centeredVertically = rowType.centeredVertsAfter,
            textScaleFactor = 1f)

        row.flipped = isFlipped

        return row
    }

    constructor(parcel: Parcel) : super(parcel)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    companion object {
        @JvmField
        val DEFAULT_IDENTIFIER = "imgly_text_design_masked_speech_bubble"
        private val DEFAULT_FONTS = listOf("imgly_font_roboto_black", "imgly_font_roboto_light", "imgly_font_roboto_black_italic", "imgly_font_roboto_light_italic")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignMaskedSpeechBubble> = object : Parcelable.Creator<TextDesignMaskedSpeechBubble> {
            override fun createFromParcel(source: Parcel): TextDesignMaskedSpeechBubble {
                return TextDesignMaskedSpeechBubble(source)
            }

            override fun newArray(size: Int): Array<TextDesignMaskedSpeechBubble?> {
                return arrayOfNulls(size)
            }
        }

        private val ROW_TYPES = listOf(RowType.rowType5(),
            RowType.rowType7())
    }
}
