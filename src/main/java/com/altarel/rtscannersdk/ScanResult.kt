/*
 * Parcelable scan result that pairs a list of URIs with the kind of output. The parcel holds the
 * URI count, then each Uri, then the type name.
 */
package com.altarel.rtscannersdk

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class ScanResult(val uris: List<Uri>,
                 val type: ScanResultType) : Parcelable {
    init {
        // Example: an empty list with PDF throws, while a non-empty list with NONE passes this
        // check.
        if (uris.isEmpty() && type != ScanResultType.NONE) {
            throw IllegalArgumentException("Set result type to NONE if no URI is returned")
        }
    }

    /**
     * Gives an empty result of type NONE, which satisfies the init check.
     */
    constructor() : this(emptyList(), ScanResultType.NONE)


    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val list = uris
        dest.writeInt(list.size)
        for (i in list) {
            dest.writeParcelable(i, flags)
        }
        dest.writeString(type.name)
    }

    companion object {
        @JvmField
        val CREATOR: android.os.Parcelable.Creator<ScanResult> = ScanResultCreator()

    }

    class ScanResultCreator : Parcelable.Creator<ScanResult> {
        override fun createFromParcel(source: Parcel): ScanResult {
            val size = source.readInt()
            val items = ArrayList<Uri>(size).apply {
                for (i in 0 until size) {
                    // Each Uri is unparceled with ScanResult's class loader; a null entry throws
                    // here.
                    add(source.readParcelable(ScanResult::class.java.classLoader)!!)
                }
            }
            // valueOf throws if the stored name matches no ScanResultType constant.
            return ScanResult(items, ScanResultType.valueOf(source.readString()!!))
        }

        override fun newArray(size: Int): Array<ScanResult?> {
            return arrayOfNulls(size)
        }
    }
}
