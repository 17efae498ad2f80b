/*
 * Narrows the speech-bubble layout to comic bubble row types and a marker font, and chooses the
 * candidate set for each row from the length of that row's words.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignMaskedSpeechBubbleComic : TextDesignMaskedSpeechBubble {

    /**
     * Uses its own identifier and font list rather than those of the speech bubble parent.
     */
    constructor() : this(DEFAULT_IDENTIFIER2, DEFAULT_FONTS3)

    override fun pickRowTypes(words: Words): List<RowType> {
        // Rows under 15 characters may use any of three row types, including rowType9. A row of 14
        // characters can get rowType9, while one of exactly 15 gets only rowType6 or rowType8.
        return if (words.countNumberOfCharacters() < 15) {
            SHORT_ROW_TYPES
        } else {
            LONG_ROW_TYPES
        }
    }

    constructor(parcel: Parcel) : super(parcel)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    companion object {
        @JvmField
        val DEFAULT_IDENTIFIER2 = "imgly_text_design_masked_speech_bubble_comic"
        private val DEFAULT_FONTS3 = listOf("imgly_font_permanent_marker")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignMaskedSpeechBubbleComic> = object : Parcelable.Creator<TextDesignMaskedSpeechBubbleComic> {
            override fun createFromParcel(source: Parcel): TextDesignMaskedSpeechBubbleComic {
                return TextDesignMaskedSpeechBubbleComic(source)
            }

            override fun newArray(size: Int): Array<TextDesignMaskedSpeechBubbleComic?> {
                return arrayOfNulls(size)
            }
        }
        private val LONG_ROW_TYPES = listOf(RowType.rowType6(),
            RowType.rowType8())

        private val SHORT_ROW_TYPES = listOf(RowType.rowType6(),
            RowType.rowType8(),
            RowType.rowType9())
    }
}
