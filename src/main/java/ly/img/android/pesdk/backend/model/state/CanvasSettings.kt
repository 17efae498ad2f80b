/*
 * Stores two canvas flags for sprite handling: moving sprites without selecting them (off by
 * default) and automatic sprite selection (on by default). A null Parcel gives the defaults, and a
 * non-null one is handed to ImglySettings, which CREATOR uses when unparcelling.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class CanvasSettings constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Both flags use the PRIMITIVE revert strategy and private setters, so code outside this class
     * can only read them.
     */
    var moveSpritesWithoutSelection: Boolean by ValueDelegate(
        false,
        Boolean::class.javaObjectType,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf<String>(),
        null,
        null,
        null,
        null,
        null
    )
        private set

    var autoSelectSprites: Boolean by ValueDelegate(
        true,
        Boolean::class.javaObjectType,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf<String>(),
        null,
        null,
        null,
        null,
        null
    )
        private set

    public override fun clone(): Any {
        return super.clone()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CanvasSettings> = object : Parcelable.Creator<CanvasSettings> {
            override fun createFromParcel(source: Parcel): CanvasSettings = CanvasSettings(source)
            override fun newArray(size: Int): Array<CanvasSettings?> = arrayOfNulls(size)
        }
    }

}
