// Stands in for the IMG.LY PhotoEditor SDK's KParcelable (ly.img.android.pesdk.kotlin_extension), which is not
// served: a Parcelable with the usual describeContents.
package ly.img.android.pesdk.kotlin_extension

import android.os.Parcelable

interface KParcelable : Parcelable {
    override fun describeContents(): Int = 0
}
