/*
 * Reproduces the light block layout as of version 3.5.0 by overriding only how lines are laid out,
 * inheriting the rest from TextDesignBlocksLight. Each input line of words gets the font that
 * fontForLine returns for its index, wrapped in new TextAttributes, built by createLine at the
 * given width and calculated before it is stored. Both constructors just delegate to the
 * superclass, and CREATOR rebuilds instances from a Parcel as this legacy class.
 */
package ly.img.android.pesdk.backend.text_design.layout.legacy

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.SemVersion
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocksLight
import ly.img.android.pesdk.backend.text_design.type.Words
import attributes.TextAttributes
import textline.TextLine

/**
 * Light Block style layout as it was implemented in version 3.5.0.
 */
internal open class TextDesignBlocksLight_V3_5_0 : TextDesignBlocksLight {

    // MIGRATION ///////////////////////////////////////////////////////////////////////////////////////////////////////

    override val legacyVersion: SemVersion = SemVersion(3, 5, 0)

    // IMPLEMENTATION //////////////////////////////////////////////////////////////////////////////////////////////////

    override fun layoutLines(lines: ArrayList<Words>, width: Float): MutableList<TextLine> = ArrayList<TextLine>(lines.size).apply {
        // Yields exactly one TextLine per entry of lines, in input order, in a list presized to
        // lines.size; an empty input gives an empty list.
        lines.forEachIndexed { index, words ->
            val font = fontForLine(index, lines[index])
            val attributes = TextAttributes(font)
            // calculate() runs on each line before it is added, so every line in the returned list
            // has already been calculated.
            add(createLine(words, index, width, attributes).also { it.calculate() })
        }
    }


    // PARCELABLE //////////////////////////////////////////////////////////////////////////////////////////////////////

    @Suppress("JoinDeclarationAndAssignment")
    internal constructor(parcel: Parcel) : super(parcel)

    internal constructor() : super()

    companion object {
        /**
         * Create a layout using [android.os.Parcel]
         * @see Parcelable.Creator
         * @see android.os.Parcel
         * @see Parcelable.Creator.newArray
         */
        @JvmField
        @Suppress("unused")
        val CREATOR: Parcelable.Creator<TextDesignBlocksLight_V3_5_0> = object : Parcelable.Creator<TextDesignBlocksLight_V3_5_0> {
            override fun createFromParcel(source: Parcel): TextDesignBlocksLight_V3_5_0 {
                return TextDesignBlocksLight_V3_5_0(source)
            }

            override fun newArray(size: Int): Array<TextDesignBlocksLight_V3_5_0?> = arrayOfNulls(size)
        }
    }
}
