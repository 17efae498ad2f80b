/*
 * Describes a sticker as one ImageSource plus an optional option mode. It can be built from a
 * given source or from a drawable resource. The companion factories build stickers from a Uri or a
 * Base64 string, flag them as temporary and give them defaultOptionMode. withMetadata rebuilds a
 * sticker around a metadata-wrapped source, handing multi-stickers to their own class. In the
 * Parcel the source comes after the base fields, then the option-mode ordinal, with -1 standing
 * for null.
 */
package ly.img.android.pesdk.backend.model.config

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import java.util.UUID
import ly.img.android.pesdk.backend.decoder.ImageSource

open class ImageStickerAsset : AbstractAsset {

    val stickerSource: ImageSource

    val optionMode: OPTION_MODE?

    constructor(id: String?, stickerSource: ImageSource, optionMode: OPTION_MODE? = OPTION_MODE.NO_OPTIONS) : super(id!!) {
        this.stickerSource = stickerSource
        this.optionMode = optionMode
    }

    /**
     * Builds the source from the resource id through ImageSource.create. A null id fails at the !!
     * before anything else runs.
     */
    constructor(id: String?, @DrawableRes stickerResId: Int, optionMode: OPTION_MODE?) : super(id!!) {
        stickerSource = ImageSource.create(stickerResId)
        this.optionMode = optionMode
    }

    /**
     * Reads in the order writeToParcel writes. The option mode comes back by ordinal index, so
     * reordering OPTION_MODE changes how parcelled values map back.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        stickerSource = parcel.readParcelable(ImageSource::class.java.classLoader)!!
        val readInt = parcel.readInt()
        optionMode = if (readInt == -1) null else OPTION_MODE.values()[readInt]
    }

    /**
     * Counts the variants of the single source. MultiImageStickerAsset overrides this with its
     * list length.
     */
    open val size get() = stickerSource.variantCount

    open override val configType: Class<out AbstractAsset> get() = ImageStickerAsset::class.java
    open override fun describeContents() = 0

    open override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(stickerSource, flags)
        dest.writeInt(optionMode?.ordinal ?: -1)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as ImageStickerAsset
        // stickerSource is declared non-null, so in practice the source and option mode decide equality.
        return when (val icon = stickerSource) {
            null -> other.stickerSource == null && optionMode == other.optionMode
            else -> icon == other.stickerSource && optionMode == other.optionMode
        }
    }

    /**
     * Mixes the source hash and the option-mode hash with the usual 31 multiplier, with null
     * counting as 0, so it matches equals.
     */
    override fun hashCode(): Int {
        var result = stickerSource?.hashCode() ?: 0
        result = 31 * result + (optionMode?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * CREATOR constant required by Android OS for object reconstruction from a {@link Parcel}
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ImageStickerAsset> = object : Parcelable.Creator<ImageStickerAsset> {

            /**
             * Implementation required by Android OS for object reconstruction from {@param source}
             */
            override fun createFromParcel(source: Parcel) = ImageStickerAsset(source)

            override fun newArray(size: Int): Array<ImageStickerAsset?> = arrayOfNulls(size)

        }

        /**
         * Option mode given to stickers made by createFromUri and createFromBase64. Changing it
         * only affects stickers created afterwards.
         */
        @JvmField
        var defaultOptionMode: OPTION_MODE = OPTION_MODE.NO_OPTIONS

        /**
         * Corrects EXIF rotation on the source before wrapping it. A random UUID in the id makes
         * each upload distinct, and the result is flagged temporary.
         */
        @JvmStatic
        fun createFromUri(dataUri: Uri?): ImageStickerAsset {
            val sourceImage = ImageSource.create(dataUri)
            sourceImage.fixExifRotation()
            val id = "imgly_upload_${UUID.randomUUID()}"
            return ImageStickerAsset(id, sourceImage, defaultOptionMode).apply { flagAsTemporary() }
        }

        /**
         * Keeps the caller's id, unlike createFromUri, and also flags the result temporary.
         */
        fun createFromBase64(id: String?, base64String: String?): ImageStickerAsset =
                ImageStickerAsset(id, ImageSource.createFromBase64String(base64String), defaultOptionMode)
                        .apply { flagAsTemporary() }

        /**
         * Adds metadata to the [ImageStickerAsset].
         *
         * @param stickerAsset [ImageStickerAsset] which should be updated.
         * @param metadata a map of additional data.
         * @return returns a new [ImageStickerAsset].
         */
        fun withMetadata(stickerAsset: ImageStickerAsset, metadata: Map<String, String>): ImageStickerAsset = when (stickerAsset) {
            is MultiImageStickerAsset -> MultiImageStickerAsset.withMetadata(stickerAsset, metadata)
            else -> ImageStickerAsset(stickerAsset.id, ImageSource.create(stickerAsset.stickerSource, metadata), stickerAsset.optionMode)
        }
    }

    /**
     * Stored in the Parcel by ordinal, so the order of these constants is part of the parcelled
     * format.
     */
    enum class OPTION_MODE {
        NO_OPTIONS,
        SOLID_STICKER,
        COLORIZED_STICKER,
        ADJUSTMENT_OPTIONS;

        companion object {
            /**
             * INK_STICKER and TINT_STICKER are mutable aliases that start as COLORIZED_STICKER and
             * SOLID_STICKER. Assigning them changes what every later reader gets.
             */
            @JvmField
            var INK_STICKER = COLORIZED_STICKER

            @JvmField
            var TINT_STICKER = SOLID_STICKER
        }
    }
}
