/*
 * Builds each text row as a multiline masked badge: every row takes one of four predefined row
 * types, picked pseudo-randomly, and gets centered alignment and a pseudo-random flip. Both
 * randomizers are registered in the inherited randomizers collection, next to the base class's
 * other randomizers. The Parcel constructor and CREATOR rebuild an instance from a Parcel.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import attributes.TextAttributes
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words
import pseudorandom.PseudoRandomBoolean
import pseudorandom.PseudoRandomList
import pseudorandom.registerIn
import textline.TextLine

open class TextDesignMaskedBadge : TextDesignMasked {

    /**
     * Yields one entry of ROW_TYPES per call; that row type supplies the mask image, the mask rect
     * for a given width, and the frame bounds used in createRow.
     */
    private val rowTypePicker =
        PseudoRandomList { ROW_TYPES }.registerIn(randomizers)

    private val flipRandom = PseudoRandomBoolean().registerIn(randomizers)

    constructor() : this(DEFAULT_IDENTIFIER, DEFAULT_FONTS)

    protected override fun createRow(words: Words, index: Int, width: Float, attributes: TextAttributes): TextLine {
        val rowType = rowTypePicker.next()

        // Mutates the passed attributes in place, so the caller's object keeps centered alignment
        // after this call.
        attributes.alignment = Paint.Align.CENTER

        // The scale factor of .9 shrinks the text slightly inside the badge, while the mask rect
        // is recomputed from the current row width.
        val row = TextDesignRowMultiline(words, width, attributes, rowType.imageSource, rowType.maskRect(width), rowType.frameBounds, -1,
            textScaleFactor = .9f)

        row.frame.setCenter(row.frame.centerX(), row.frame.centerY())

        row.flipped = flipRandom.next()

        return row
    }

    constructor(parcel: Parcel) : super(parcel)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    companion object {
        @JvmField
        val DEFAULT_IDENTIFIER = "imgly_text_design_masked_badge"
        private val DEFAULT_FONTS = listOf("imgly_font_campton_bold")
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignMaskedBadge> = object : Parcelable.Creator<TextDesignMaskedBadge> {
            override fun createFromParcel(source: Parcel): TextDesignMaskedBadge {
                return TextDesignMaskedBadge(source)
            }

            override fun newArray(size: Int): Array<TextDesignMaskedBadge?> {
                return arrayOfNulls(size)
            }
        }

        private val ROW_TYPES = listOf(RowType.rowType1(),
            RowType.rowType2(),
            RowType.rowType3(),
            RowType.rowType4())
    }

}
