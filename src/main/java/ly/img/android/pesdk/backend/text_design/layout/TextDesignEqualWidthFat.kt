/*
 * Equal-width design variant with zero padding, the ultra font as its only default and its own
 * identifier. getBackground returns the background2 field instead of drawing from the parent's
 * presets. Font choice, uppercasing and line building stay with TextDesignEqualWidth.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground

open class TextDesignEqualWidthFat : TextDesignEqualWidth {
    private var background2: TextDesignBackground? = null

    constructor() : this(IDENTIFIER2, DEFAULT_FONTS2)

    constructor(inParcel: Parcel) : super(inParcel) {
        // Replaces the 0.1 padding the parent constructor sets, since this body runs after the
        // parent's.
        padding.set(0f, 0f, 0f, 0f)
    }

    constructor(identifier: String, defaultFonts: List<String>) : super(identifier, defaultFonts) {
        padding.set(0f, 0f, 0f, 0f)
    }

    override fun getBackground(): TextDesignBackground? {
        return background2
    }

    companion object {
        /**
         * The identifier to find this [TextDesign]
         */
        const val IDENTIFIER2 = "imgly_text_design_equal_width_fat"
        private val DEFAULT_FONTS2 = listOf("imgly_font_ultra")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignEqualWidthFat> = object : Parcelable.Creator<TextDesignEqualWidthFat> {
            override fun createFromParcel(inParcel: Parcel) = TextDesignEqualWidthFat(inParcel)

            override fun newArray(size: Int): Array<TextDesignEqualWidthFat?> =
                    Array(size) { null }
        }
    }
}
