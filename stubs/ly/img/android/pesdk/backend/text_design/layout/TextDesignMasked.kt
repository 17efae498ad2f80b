// Stands in for TextDesignMasked of the IMG.LY SDK (text designs), which is not served: the whole text in one
// bubble-like image whose text is cut out of it (or drawn on it).
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import attributes.TextAttributes
import com.ethiotelecom.androidsync.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words
import pseudorandom.PseudoRandomList
import pseudorandom.registerIn
import textline.TextLine

/**
 * The text goes as one piece (words[0] of one row) into a row of a randomly picked [RowType]; subclasses pick rows
 * in createRow.
 */
open class TextDesignMasked : TextDesign {

    constructor() : this(DEFAULT_IDENTIFIER, DEFAULT_FONTS)
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
    constructor(parcel: Parcel) : super(parcel)

    /** Whether the text takes the whole width of the view. */
    open val isFixedWidth: Boolean get() = true

    private val rowTypeRandom = PseudoRandomList { DEFAULT_ROW_TYPES }.registerIn(randomizers)
    private val alignmentRandom = PseudoRandomList { ALIGNMENTS }.registerIn(randomizers)

    /** Picks left, centre or right. */
    protected fun alignmentPicker(): PseudoRandomList<Paint.Align> = alignmentRandom

    override fun postProcessLines(inputLines: ArrayList<Words>): ArrayList<Words> =
        arrayListOf(Words(listOf(inputLines.joinToString(" ") { it.joined(" ") })))

    override fun createLine(words: Words, index: Int, width: Float, attributes: TextAttributes): TextLine =
        createRow(words, index, width, attributes)

    protected open fun createRow(words: Words, index: Int, width: Float, attributes: TextAttributes): TextLine {
        val rowType = rowTypeRandom.next()
        return TextDesignRowMultiline(words, width, attributes, rowType.imageSource, rowType.maskRect(width),
            rowType.frameBounds, -1, centeredVertically = rowType.centeredVertsAfter)
    }

    /**
     * A mask image with the insets (relative to the width) that the text keeps from its edges, the cap insets
     * (pixels of the image that keep their size when it is stretched), the vertical offset of the text (relative to
     * its height) and whether the text is centred vertically.
     */
    class RowType(
        val imageSource: ImageSource,
        private val relativeInsets: MultiRect,
        val frameBounds: Rect? = null,
        val offsetRatio: Float = 0f,
        val centeredVertsAfter: Boolean = true
    ) {
        /** The insets for that width. */
        fun maskRect(width: Float): MultiRect = MultiRect.obtainCopy(relativeInsets).scaleFromOrigin(width)

        companion object {
            private fun insets(left: Float, top: Float, right: Float, bottom: Float) =
                MultiRect.obtainPermanentAt(left, top, right, bottom)

            @JvmStatic fun rowType1() = RowType(ImageSource.create(R.drawable.imgly_text_design_asset_mask_01), insets(.15f, .1f, .15f, .1f))
            @JvmStatic fun rowType2() = RowType(ImageSource.create(R.drawable.imgly_text_design_asset_mask_02), insets(.2f, .15f, .2f, .15f))
            @JvmStatic fun rowType3() = RowType(ImageSource.create(R.drawable.imgly_text_design_asset_mask_03), insets(.1f, .1f, .1f, .1f))
            @JvmStatic fun rowType4() = RowType(ImageSource.create(R.drawable.imgly_text_design_asset_mask_04), insets(.2f, .2f, .2f, .2f))
            @JvmStatic fun rowType5() = RowType(ImageSource.create(R.drawable.imgly_text_design_asset_mask_05), insets(.1f, .08f, .1f, .2f), offsetRatio = -.05f, centeredVertsAfter = false)
            @JvmStatic fun rowType6() = RowType(ImageSource.create(R.drawable.imgly_text_design_asset_mask_06), insets(.12f, .1f, .12f, .22f), offsetRatio = -.05f, centeredVertsAfter = false)
            @JvmStatic fun rowType7() = RowType(ImageSource.create(R.drawable.imgly_text_design_asset_mask_07), insets(.1f, .2f, .1f, .08f), offsetRatio = .05f, centeredVertsAfter = false)
            @JvmStatic fun rowType8() = RowType(ImageSource.create(R.drawable.imgly_text_design_asset_mask_08), insets(.15f, .12f, .15f, .2f), offsetRatio = -.05f, centeredVertsAfter = false)
            @JvmStatic fun rowType9() = RowType(ImageSource.create(R.drawable.imgly_text_design_asset_mask_09), insets(.2f, .2f, .2f, .2f))

            @JvmField val WATERCOLOR_FIRST = RowType(ImageSource.create(R.drawable.imgly_text_design_asset_watercolor_01), insets(.1f, .1f, .1f, .1f))
            @JvmField val WATERCOLOR_SECOND = RowType(ImageSource.create(R.drawable.imgly_text_design_asset_watercolor_02), insets(.1f, .1f, .1f, .1f))
            @JvmField val WATERCOLOR_THIRD = RowType(ImageSource.create(R.drawable.imgly_text_design_asset_watercolor_03), insets(.1f, .1f, .1f, .1f))
        }
    }

    companion object {
        @JvmField
        val DEFAULT_IDENTIFIER = "imgly_text_design_masked"
        private val DEFAULT_FONTS = listOf("imgly_font_campton_bold")
        private val DEFAULT_ROW_TYPES = listOf(RowType.rowType1(), RowType.rowType2(), RowType.rowType3(), RowType.rowType4())
        private val ALIGNMENTS = listOf(Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT)

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignMasked> = object : Parcelable.Creator<TextDesignMasked> {
            override fun createFromParcel(source: Parcel) = TextDesignMasked(source)
            override fun newArray(size: Int): Array<TextDesignMasked?> = arrayOfNulls(size)
        }
    }
}
