// Stands in for TextDesignBlocksCondensed of the IMG.LY SDK (text designs), which is not served.
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

/**
 * Blocks with narrow fonts and less space between the lines.
 */
open class TextDesignBlocksCondensed : TextDesignBlocks {

    constructor() : this(DEFAULT_IDENTIFIER, DEFAULT_FONTS)
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
    constructor(parcel: Parcel) : super(parcel)

    init {
        lineHeight = 0.01f
    }

    companion object {
        const val DEFAULT_IDENTIFIER = "imgly_text_design_blocks_condensed"
        private val DEFAULT_FONTS = listOf("imgly_font_oswald_semi_bold", "imgly_font_ostrich_sans_bold")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignBlocksCondensed> = object : Parcelable.Creator<TextDesignBlocksCondensed> {
            override fun createFromParcel(source: Parcel) = TextDesignBlocksCondensed(source)
            override fun newArray(size: Int): Array<TextDesignBlocksCondensed?> = arrayOfNulls(size)
        }
    }
}
