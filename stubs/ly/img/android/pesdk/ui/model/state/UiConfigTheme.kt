// Stands in for the IMG.LY PhotoEditor SDK's UiConfigTheme (ly.img.android.pesdk.ui.model.state), which is not
// served: the style resource of the editor's activity, kept in the settings list.
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import com.ethiotelecom.androidsync.R
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class UiConfigTheme @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    var theme: Int by ValueDelegate(
        R.style.Imgly_Theme_Default,
        Int::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf("UiConfigTheme.THEME"),
        null, null, null, null, null
    )

    override fun hasChanges() = false

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigTheme> {
            override fun createFromParcel(source: Parcel) = UiConfigTheme(source)
            override fun newArray(size: Int): Array<UiConfigTheme?> = arrayOfNulls(size)
        }
    }
}
