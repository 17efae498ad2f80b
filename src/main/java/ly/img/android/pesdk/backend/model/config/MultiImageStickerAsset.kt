/*
 * Combines several image stickers into one asset that also acts as an asset list. The first
 * sticker's source fills the inherited single source, while size and getAsset work on the stored
 * list. In the Parcel the inherited fields come first, then the list. Equality and hashing use the
 * list and the option mode instead of the single source.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

class MultiImageStickerAsset : ImageStickerAsset, AbstractAsset.AssetList {

    private val stickers: List<ImageStickerAsset>

    override val size get() = stickers.size

    /**
     * Indexes the stored list directly, so an index outside 0 until size throws
     * IndexOutOfBoundsException.
     */
    override fun getAsset(index: Int): ImageStickerAsset {
        val x = stickers[index]
        return x
    }

    /**
     * An empty list makes first() throw NoSuchElementException. The list is copied into a new
     * ArrayList, so later changes to the caller's list are not seen.
     */
    constructor(id: String, stickerAssets: List<out ImageStickerAsset>, optionMode: ImageStickerAsset.OPTION_MODE?)
            : super(id, stickerAssets.first().stickerSource, optionMode) {
        stickers = stickerAssets.mapTo(ArrayList(stickerAssets.size)) { it }
    }

    /**
     * The parent constructor consumes the base fields, the source and the option mode first, and
     * then the list written by writeList is read.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        @Suppress("UNCHECKED_CAST")
        stickers = parcel.readArrayList(ImageStickerAsset::class.java.classLoader) as ArrayList<out ImageStickerAsset>
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeList(stickers)
    }

    /**
     * The sticker list and option mode are compared, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (MultiImageStickerAsset::class.java != other?.javaClass) return false
        other as MultiImageStickerAsset

        return stickers == other.stickers && optionMode == other.optionMode
    }

    /**
     * Built from the list hash and the option mode, just as equals compares them.
     */
    override fun hashCode(): Int {
        var result = stickers.hashCode()
        result = 31 * result + (optionMode?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * CREATOR constant required by Android OS for object reconstruction from a {@link Parcel}
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MultiImageStickerAsset> = object : Parcelable.Creator<MultiImageStickerAsset> {

            /**
             * Implementation required by Android OS for object reconstruction from {@param source}
             */
            override fun createFromParcel(source: Parcel) = MultiImageStickerAsset(source)

            override fun newArray(size: Int): Array<MultiImageStickerAsset?> = arrayOfNulls(size)

        }

        /**
         * Each member goes through ImageStickerAsset.withMetadata, so nested multi-stickers are
         * rebuilt recursively. The id and option mode stay the same.
         */
        fun withMetadata(stickerAsset: MultiImageStickerAsset, metadata: Map<String, String>) =
                MultiImageStickerAsset(stickerAsset.id, stickerAsset.stickers.map { ImageStickerAsset.withMetadata(it, metadata) }, stickerAsset.optionMode)
    }

}
