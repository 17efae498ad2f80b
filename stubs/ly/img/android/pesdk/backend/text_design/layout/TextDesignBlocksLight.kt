// Stands in for TextDesignBlocksLight of the IMG.LY SDK (text designs), which is not served.
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

/**
 * Blocks with light fonts.
 */
open class TextDesignBlocksLight : TextDesignBlocks {

    constructor() : this(DEFAULT_IDENTIFIER, DEFAULT_FONTS)
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
    constructor(parcel: Parcel) : super(parcel)


    companion object {
        const val DEFAULT_IDENTIFIER = "imgly_text_design_blocks_light"
        private val DEFAULT_FONTS = listOf("imgly_font_montserrat_light", "imgly_font_roboto_light")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignBlocksLight> = object : Parcelable.Creator<TextDesignBlocksLight> {
            override fun createFromParcel(source: Parcel) = TextDesignBlocksLight(source)
            override fun newArray(size: Int): Array<TextDesignBlocksLight?> = arrayOfNulls(size)
        }
    }
}
