package com.altarel.rtscannersdk

import android.os.Parcel
import android.os.Parcelable

/**
 * Options for a scan.
 * @param scanType, type of scan we would like to do.
 * @param relativePath, a path within a storage media to put the scanned document(s).
 * @param showTextDetection, whether text detection is shown.
 */
class ScanOptions(val scanType: ScanType = ScanType.DOCUMENT,
                  val relativePath: String = "RtScanner",
                  val showTextDetection: Boolean = false) : Parcelable {

    /**
     * scanType is written by enum name and rebuilt with valueOf, so constant names must match on
     * both ends.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(scanType.name)
        parcel.writeString(relativePath)
        parcel.writeInt(if (showTextDetection) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ScanOptions> {
        override fun createFromParcel(parcel: Parcel): ScanOptions {
            // Reads follow write order; a null string fails at !! and an unknown name makes
            // valueOf throw.
            return ScanOptions(ScanType.valueOf(parcel.readString()!!), parcel.readString()!!, parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<ScanOptions?> {
            return arrayOfNulls(size)
        }
    }
}
