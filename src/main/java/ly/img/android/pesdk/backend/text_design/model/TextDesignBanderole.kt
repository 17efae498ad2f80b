/*
 * Describes a banderole text design as an immutable value of three fields: the image to draw, the
 * font id for the text and insets kept relative to the width. getScaledInsets turns those insets
 * into sizes for a concrete width. equals and hashCode use all three fields, and writeToParcel and
 * the Parcel constructor pass them through a Parcel in one fixed order. The companion holds the
 * Parcelable creator and four ready-made designs.
 */
package ly.img.android.pesdk.backend.text_design.model

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.KParcelable
import resources.Drawables

/**
 * Text design for a simple rectangle banderole
 */
class TextDesignBanderole(
        /**
         * The image, that should rendered as the banderole
         */
        val image: ImageSource,
        /**
         * The str font id, that should be used by the typography
         */
        val fontId: String,
        /**
         * Defines where the text should be placed in,
         * as top, left, bottom and right insets relative to the width.
         */
        private val relativeInsets: MultiRect) : KParcelable {

    /**
     * Scales a fresh copy from MultiRect.obtainCopy, so relativeInsets itself stays unchanged and
     * can serve any later width; by the field's description, a left inset of 0.2 at width 500
     * stands for 100.
     */
    fun getScaledInsets(width: Float): MultiRect = MultiRect.obtainCopy(relativeInsets).scaleFromOrigin(width)

    /**
     * Two designs are equal when image, fontId and relativeInsets are all equal, with the insets
     * compared by MultiRect's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextDesignBanderole) return false

        if (image != other.image) return false
        if (fontId != other.fontId) return false
        if (relativeInsets != other.relativeInsets) return false

        return true
    }

    /**
     * Mixes the same three fields with the usual factor 31, so designs that are equal under equals
     * also share a hash code.
     */
    override fun hashCode(): Int {
        var result = image.hashCode()
        result = 31 * result + fontId.hashCode()
        result = 31 * result + relativeInsets.hashCode()
        return result
    }

    override fun toString(): String {
        return "TextDesignBanderole(image=$image, fontId=$fontId, relativeInsets=$relativeInsets)"
    }

    // PARCELABLE //////////////////////////////////////////////////////////////////////////////////////////////////////

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order image, fontId, relativeInsets must match the read order in the Parcel
        // constructor below; changing one side alone breaks restoring.
        dest.writeParcelable(image, 0)
        dest.writeString(fontId)
        dest.writeParcelable(relativeInsets, 0)
    }

    /**
     * Reads the three fields in write order; each !! throws a NullPointerException when the Parcel
     * yields null for that value.
     */
    @Suppress("JoinDeclarationAndAssignment")
    internal constructor(p: Parcel) : this(
            p.readParcelable<ImageSource>(ImageSource::class.java.classLoader)!!,
            p.readString()!!,
            p.readParcelable<MultiRect>(MultiRect::class.java.classLoader)!!
    )

    companion object {
        /**
         * Create a design using [android.os.Parcel]
         * @see Parcelable.Creator
         * @see android.os.Parcel
         * @see Parcelable.Creator.newArray
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignBanderole> = object : Parcelable.Creator<TextDesignBanderole> {
            override fun createFromParcel(source: Parcel): TextDesignBanderole = TextDesignBanderole(source)
            override fun newArray(size: Int): Array<TextDesignBanderole?> = arrayOfNulls(size)
        }

        /**
         * A small banderole
         */
        @JvmField
        val BANDEROLE_SMALL = TextDesignBanderole(
                image = ImageSource.create(Drawables.banderole),
                fontId = "imgly_font_campton_bold",
                relativeInsets = MultiRect.obtain().apply {
                    // Small banderole: 0.05 of the width above and below the text, and 0.2 on each
                    // side.
                    top = 0.05f
                    left = 0.2f
                    bottom = 0.05f
                    right = 0.2f
                }
        )

        /**
         * A black background banderole
         */
        @JvmField
        val BLACK_BACKGROUND = TextDesignBanderole(
                image = ImageSource.create(Drawables.blackBackground),
                fontId = "imgly_font_campton_bold",
                relativeInsets = MultiRect.obtain().apply {
                    // Uniform 0.05 inset on all four sides.
                    top = 0.05f
                    left = 0.05f
                    bottom = 0.05f
                    right = 0.05f
                }
        )

        /**
         * A celebrate banderole
         */
        @JvmField
        val CELEBRATE_01 = TextDesignBanderole(
                image = ImageSource.create(Drawables.celebrate01),
                fontId = "imgly_font_rasa_500",
                relativeInsets = MultiRect.obtain().apply {
                    // Same insets as BANDEROLE_SMALL, paired with a different image and font.
                    top = 0.05f
                    left = 0.2f
                    bottom = 0.05f
                    right = 0.2f
                }
        )

        /**
         * A celebrate banderole
         */
        @JvmField
        val CELEBRATE_02 = TextDesignBanderole(
                image = ImageSource.create(Drawables.celebrate02),
                fontId = "imgly_font_rasa_500",
                relativeInsets = MultiRect.obtain().apply {
                    // Identical insets and font to CELEBRATE_01; only the image differs.
                    top = 0.05f
                    left = 0.2f
                    bottom = 0.05f
                    right = 0.2f
                }
        )
    }
}
