/*
 * Lays out uppercase text rows without a mask image. The parent normalizes the whitespace and the
 * result is then uppercased, and each row gets an alignment from alignmentPicker, an empty mask
 * rect, zero center offset and vertical centering. Rows are never flipped, do not size themselves
 * to their content, and the width is not fixed to the view.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import attributes.TextAttributes
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words
import textline.TextLine

open class TextDesignMultiline : TextDesignMasked {

    constructor() : this(DEFAULT_IDENTIFIER, DEFAULT_FONTS)

    override val isFixedWidth: Boolean get() = false

    override fun normalizeWhitespace(inputText: String): String {
        return super.normalizeWhitespace(inputText).toUpperCase()
    }

    protected override fun createRow(words: Words, index: Int, width: Float, attributes: TextAttributes): TextLine {
        // Writes the picked alignment into the passed attributes in place, so the caller sees it
        // after the call.
        attributes.alignment = alignmentPicker().next()
        val row = TextDesignRowMultiline(words,
            width,
            attributes, image = null,
            imageInsets = MultiRect.obtainEmpty(),
            backgroundColor = -1,
            centerOffset = 0f,
            centeredVertically = true)

        // Both flags are set to fixed values for every row, so none of these rows is flipped and
        // none sizes to its content.
        row.sizeToFitContent = false
        row.flipped = false

        return row
    }

    constructor(parcel: Parcel) : super(parcel)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    companion object {
        @JvmField
        val DEFAULT_IDENTIFIER = "imgly_text_design_multiline"
        private val DEFAULT_FONTS = listOf("imgly_font_abril_fatface_regular")
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignMultiline> = object : Parcelable.Creator<TextDesignMultiline> {
            override fun createFromParcel(source: Parcel): TextDesignMultiline {
                return TextDesignMultiline(source)
            }

            override fun newArray(size: Int): Array<TextDesignMultiline?> {
                return arrayOfNulls(size)
            }
        }

        private val ALIGNMENTS = arrayOf(
            Paint.Align.LEFT,
            Paint.Align.CENTER,
            Paint.Align.RIGHT)
    }
}
