// Stands in for the IMG.LY SDK's VideoPart (ly.img.android.pesdk.backend.model), which is not served.
package ly.img.android.pesdk.backend.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * A video source with its trim: [offset] and [endTime] in nanoseconds of the source; an endTime
 * of 0 or less means up to the source's end. Parcelled by the source's Uri.
 */
class VideoPart @JvmOverloads constructor(val part: VideoSource, val offset: Long = 0L, val endTime: Long = -1L) : Parcelable {

  private constructor(parcel: Parcel) : this(
    VideoSource.create(parcel.readParcelable<Uri>(Uri::class.java.classLoader) ?: Uri.EMPTY),
    parcel.readLong(),
    parcel.readLong())

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(part.uri, flags)
    dest.writeLong(offset)
    dest.writeLong(endTime)
  }

  override fun describeContents() = 0

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<VideoPart> {
      override fun createFromParcel(source: Parcel) = VideoPart(source)
      override fun newArray(size: Int) = arrayOfNulls<VideoPart>(size)
    }
  }
}
