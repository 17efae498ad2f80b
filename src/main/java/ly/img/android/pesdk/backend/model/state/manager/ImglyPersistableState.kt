/*
 * Abstract ImglySettings base that exposes clone and has two constructors, one passing a Parcel to
 * the superclass and one empty.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel

abstract class ImglyPersistableState : ImglySettings {

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    protected constructor(parcel: Parcel) : super(parcel)

    constructor() {
        // Nothing to do
    }

}
