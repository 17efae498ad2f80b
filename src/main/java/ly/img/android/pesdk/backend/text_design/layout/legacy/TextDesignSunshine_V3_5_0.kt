/*
 * Sets up the sunshine layout as of version 3.5.0, inheriting all behaviour from
 * TextDesignSunshine and replacing only the padding and rowScale values in an init block.
 */
package ly.img.android.pesdk.backend.text_design.layout.legacy

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.SemVersion
import ly.img.android.pesdk.backend.text_design.layout.TextDesignSunshine

/**
 * Sunshine style layout as it was implemented in version 3.5.0.
 */
internal open class TextDesignSunshine_V3_5_0 : TextDesignSunshine {

    // MIGRATION ///////////////////////////////////////////////////////////////////////////////////////////////////////

    override val legacyVersion: SemVersion = SemVersion(3, 5, 0)

    /**
     * Kotlin runs this block after the superclass constructor in both secondary constructors,
     * including the Parcel one, so these values overwrite whatever TextDesignSunshine set there.
     */
    init {
        @Suppress("UseRequire")
        padding.apply {
            // Padding is applied only horizontally: 0.3 on left and right, and nothing on top and
            // bottom.
            top = 0f
            left = 0.3f
            bottom = 0f
            right = 0.3f
        }
        // rowScale takes the class constant MARGIN, which is 0.025.
        rowScale = MARGIN
    }

    // PARCELABLE //////////////////////////////////////////////////////////////////////////////////////////////////////

    @Suppress("JoinDeclarationAndAssignment")
    internal constructor(parcel: Parcel) : super(parcel)

    internal constructor() : super()

    companion object {
        private const val MARGIN = 0.025f

        /**
         * Create a layout using [android.os.Parcel]
         * @see Parcelable.Creator
         * @see android.os.Parcel
         * @see Parcelable.Creator.newArray
         */
        @JvmField
        @Suppress("unused")
        val CREATOR: Parcelable.Creator<TextDesignSunshine_V3_5_0> = object : Parcelable.Creator<TextDesignSunshine_V3_5_0> {
            override fun createFromParcel(source: Parcel): TextDesignSunshine_V3_5_0 {
                return TextDesignSunshine_V3_5_0(source)
            }

            override fun newArray(size: Int): Array<TextDesignSunshine_V3_5_0?> = arrayOfNulls(size)
        }
    }
}
