package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.DialogFragment

/**
 * MetadataImageStickerItem is a [ImageStickerItem] which has a [DialogFragment] class attached.
 */
open class MetadataImageStickerItem : ImageStickerItem {
  /**
   * DialogFragment class attached to this item.
   */
  val dialogClass: Class<out DialogFragment>

  /**
   * Reads the superclass fields first, then the dialog class, in the same order writeToParcel
   * writes them.
   */
  constructor(parcel: Parcel) : super(parcel) {
    @Suppress("UNCHECKED_CAST") // We make sure by our own that we load the correct thing.
    dialogClass = parcel.readSerializable() as Class<out DialogFragment>
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    // Written after the superclass fields, so the parcel constructor finds it at the matching
    // position.
    dest.writeSerializable(dialogClass)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<MetadataImageStickerItem> = object : Parcelable.Creator<MetadataImageStickerItem> {
      override fun createFromParcel(source: Parcel): MetadataImageStickerItem {
        return MetadataImageStickerItem(source)
      }

      override fun newArray(size: Int): Array<MetadataImageStickerItem?> {
        return arrayOfNulls(size)
      }
    }
  }
}
