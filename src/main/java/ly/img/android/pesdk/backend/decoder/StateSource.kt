/*
 * Pairs a DrawableState with the Uri of an image so the pair can travel through a Parcel. The
 * resource-id constructor turns the resource into a Uri first. The parcel constructor reads the
 * fields back in the same order that writeToParcel writes them.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.constant.DrawableState

open class StateSource : Parcelable {
    val uri: Uri
    val drawableState: DrawableState

    constructor(drawableState: DrawableState, uri: Uri) {
        this.uri = uri
        this.drawableState = drawableState
    }

    constructor(drawableState: DrawableState, resources: Resources?, resourceId: Int) :
            this(drawableState, Decoder.resourceToUri(resources, resourceId))

    protected constructor(parcel: Parcel) {
        // Reads uri before drawableState to mirror writeToParcel, and the !! throws if either slot
        // holds null.
        uri = parcel.readParcelable(Uri::class.java.classLoader)!!
        drawableState = parcel.readParcelable(DrawableState::class.java.classLoader)!!
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        dest.writeParcelable(drawableState, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StateSource> = object : Parcelable.Creator<StateSource> {
            override fun createFromParcel(source: Parcel): StateSource {
                return StateSource(source)
            }

            override fun newArray(size: Int): Array<StateSource?> {
                return arrayOfNulls(size)
            }
        }
    }
}
