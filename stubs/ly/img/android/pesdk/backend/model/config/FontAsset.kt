// Stands in for the IMG.LY PhotoEditor SDK's FontAsset (ly.img.android.pesdk.backend.model.config), which is not
// served: a text font given by a path in the app's assets.
package ly.img.android.pesdk.backend.model.config

import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.AppContext

open class FontAsset : AbstractAsset {
    val fontPath: String

    constructor(id: String, fontPath: String) : super(id) {
        this.fontPath = fontPath
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        fontPath = parcel.readString()!!
    }

    /** Loaded from the assets on first use. */
    private var loaded: Typeface? = null
    val typeface: Typeface?
        get() = loaded ?: Typeface.createFromAsset(AppContext.getAppContext().assets, fontPath).also { loaded = it }

    override val configType: Class<out AbstractAsset> get() = FontAsset::class.java

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(fontPath)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FontAsset> {
            override fun createFromParcel(source: Parcel) = FontAsset(source)
            override fun newArray(size: Int): Array<FontAsset?> = arrayOfNulls(size)
        }
    }
}
