package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.exif.modes.ExifMode
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyAll
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Instances of this class store settings related to the output of the photo editor.
 */
@Suppress("KDocUnresolvedReference")
open class PhotoEditorSaveSettings : SaveSettings {

    /**
     * Mode for Exif data.
     *
     * @see ExifMode
     */
    var exifMode: ExifMode by ValueDelegate(
        ExifModeCopyAll(),
        ExifMode::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf<String>(),
        null, null, null, null, null
    )
        /**
         * Readable from outside but only settable inside this class.
         */
        private set

    /**
     * The jpeg quality used to store the image to a file or stream, from 0 to 100.
     */
    var jpegQuality: Int by ValueDelegate(
        80,
        Int::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf("AbstractSaveSettings.JPEG_QUALITY"),
        null, null, null, null, null
    )
        /**
         * Default is 80; outside this class the value can only be read, and nothing here checks
         * the 0 to 100 range.
         */
        private set


    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    companion object {
        // Static CREATOR field, as Parcelable requires, rebuilding the settings from a Parcel.
        @JvmField
        val CREATOR = object : Parcelable.Creator<PhotoEditorSaveSettings> {
            override fun createFromParcel(source: Parcel) = PhotoEditorSaveSettings(source)
            override fun newArray(size: Int): Array<PhotoEditorSaveSettings?> = arrayOfNulls(size)
        }
    }
}
