// Stands in for TextDesignBlocks of the IMG.LY SDK (text designs), which is not served: lines as blocks of three
// texts, as one masked block, or as plain full-width lines.
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import attributes.TextAttributes
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole
import ly.img.android.pesdk.backend.text_design.model.row.block.TextDesignRowTriple
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMasked
import ly.img.android.pesdk.backend.text_design.type.Words
import pseudorandom.IndexRandom
import pseudorandom.PseudoRandomBoolean
import pseudorandom.registerIn
import textline.FlowTextLine
import textline.TextLine

/**
 * Each line with three or more words may become a block of three texts; one line per layout may become a block cut
 * out of (masked) or drawn on a black banderole.
 */
open class TextDesignBlocks : TextDesign {

    enum class TextMaskType { none, masked }

    constructor() : this(DEFAULT_IDENTIFIER, DEFAULT_FONTS)
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
    constructor(parcel: Parcel) : super(parcel)

    private val rowRandom = IndexRandom { 3 }.registerIn(randomizers)
    private val orientationRandom = PseudoRandomBoolean().registerIn(randomizers)
    private var blockLineUsed = false

    /** Whether this layout has its block line already. */
    protected fun hasBlockLine() = blockLineUsed

    override fun layoutLines(lines: ArrayList<Words>, width: Float): MutableList<TextLine> {
        blockLineUsed = false
        return super.layoutLines(lines, width)
    }

    override fun createLine(words: Words, index: Int, width: Float, attributes: TextAttributes): TextLine {
        val kind = rowRandom.nextIndex()
        return when {
            kind == 0 && words.size >= 3 -> TextDesignRowTriple(words, width, attributes,
                if (orientationRandom.next()) TextDesignRowTriple.Orientation.left else TextDesignRowTriple.Orientation.right)
            kind == 1 && !hasBlockLine() -> createBlockLine(words, TextMaskType.masked, width, attributes)
            else -> FlowTextLine(words, width, attributes)
        }
    }

    /** The line on a black banderole; masked: its text is cut out of it. */
    protected fun createBlockLine(words: Words, maskType: TextMaskType, width: Float, attributes: TextAttributes): TextLine {
        blockLineUsed = true
        val banderole = TextDesignBanderole.BLACK_BACKGROUND
        return TextDesignRowMasked(words, width, attributes, banderole.image, banderole.getScaledInsets(width), null, attributes.color)
            .apply { setShowMask(maskType == TextMaskType.masked) }
    }

    companion object {
        const val DEFAULT_IDENTIFIER = "imgly_text_design_blocks"
        private val DEFAULT_FONTS = listOf("imgly_font_campton_bold", "imgly_font_ultra", "imgly_font_roboto_black")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignBlocks> = object : Parcelable.Creator<TextDesignBlocks> {
            override fun createFromParcel(source: Parcel) = TextDesignBlocks(source)
            override fun newArray(size: Int): Array<TextDesignBlocks?> = arrayOfNulls(size)
        }
    }
}
