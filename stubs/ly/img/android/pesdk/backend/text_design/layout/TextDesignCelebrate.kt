// Stands in for TextDesignCelebrate of the IMG.LY SDK (text designs), which is not served: block lines with a
// celebration ornament under the text.
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import decorative.DecorativeRow
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole
import ly.img.android.pesdk.backend.text_design.type.Words
import pseudorandom.PseudoRandomList
import pseudorandom.registerIn
import textline.TextLine

/**
 * Lines as in [TextDesignBlocks], followed by one ornament row, picked from the images. With expandLineCount the
 * text is split into one line more.
 */
open class TextDesignCelebrate : TextDesignBlocks {

    private var images: List<ImageSource> = defaultImages()

    protected var expandLineCount = false

    constructor() : this(DEFAULT_IDENTIFIER, DEFAULT_FONTS, defaultImages())
    constructor(parcel: Parcel) : super(parcel)
    constructor(identifier: String, fonts: List<String>, images: List<ImageSource>) : super(identifier, fonts) {
        this.images = images
    }

    private val imageRandom = PseudoRandomList { images }.registerIn(randomizers)

    override fun estimateLineCount(words: Words): Int = super.estimateLineCount(words) + if (expandLineCount) 1 else 0

    override fun layoutLines(lines: ArrayList<Words>, width: Float): MutableList<TextLine> {
        val rows = super.layoutLines(lines, width)
        rows.add(DecorativeRow(width, width * 0.25f, imageRandom.next(), true))
        return rows
    }

    companion object {
        const val DEFAULT_IDENTIFIER = "imgly_text_design_celebrate"
        private val DEFAULT_FONTS = listOf("imgly_font_amberlight", "imgly_font_rasa_500")

        /** The celebration banderoles. */
        @JvmStatic
        fun defaultImages(): List<ImageSource> = listOf(TextDesignBanderole.CELEBRATE_01.image, TextDesignBanderole.CELEBRATE_02.image)

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignCelebrate> = object : Parcelable.Creator<TextDesignCelebrate> {
            override fun createFromParcel(source: Parcel) = TextDesignCelebrate(source)
            override fun newArray(size: Int): Array<TextDesignCelebrate?> = arrayOfNulls(size)
        }
    }
}
