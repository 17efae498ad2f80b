package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Instances of this class store settings related to saving the edited photo.
 */
abstract class SaveSettings : ImglySettings {


    /**
     * Folder where a exported file should be placed.
     */
    var outputFolder: String? by ValueDelegate(
        null,
        String::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf<String>(),
        null, null, null, null, null
    )

    /**
     * Name of the exported file.
     * Any text in &lt;...&gt; in the name will be used for [SimpleDateFormat].
     */
    var outputName: String? by ValueDelegate(
        null,
        String::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf<String>(),
        null, null, null, null, null
    )

    /**
     * The Uri of the output target.
     */
    var outputUri: Uri? by ValueDelegate(
        null,
        Uri::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf("AbstractSaveSettings.OUTPUT_URI"),
        null, null, null, null, null
    )
        private set

    /**
     * Where should this export go to.
     *
     * @see OutputMode
     */
    var outputMode: OutputMode by ValueDelegate(
        OutputMode.EXPORT_ALWAYS,
        OutputMode::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf<String>(),
        null, null, null, null, null
    )

    /**
     * Specifies the output target format for the exported image/video.
     *
     * @see ExportFormat
     */
    var exportFormat: ExportFormat by ValueDelegate(
        ExportFormat.AUTO,
        ExportFormat::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf<String>(),
        null, null, null, null, null
    )
        private set

    /**
     * Backs the read-only outputType; in this class only setOutputLocation changes it.
     */
    private var outputTypeValue: OutputType by ValueDelegate(
        OutputType.TEMP,
        OutputType::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf<String>(),
        null, null, null, null, null
    )

    /**
     * The type of the output target.
     */
    val outputType: OutputType get() = outputTypeValue

    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)


    /**
     * Save settings never report changes, whatever values they hold.
     */
    override fun hasChanges(): Boolean {
        return false
    }

    /**
     * Sets the output location where a image or video should be saved.
     * @param folder  valid folder name
     * @param newName Name for the output file, if null a name with the current date is used.
     */
    fun setOutputLocation(folder: String, newName: String?) {
        // Default names differ by product; the part in angle brackets is later replaced by the
        // current time, giving "img_" followed by year, month, day, hour, minute and second joined
        // by underscores.
        val outputName = newName ?: if (getProduct() == IMGLYProduct.VESDK) {
            "vid_<yyyy_MM_dd_HH_mm_ss>"
        } else {
            "img_<yyyy_MM_dd_HH_mm_ss>"
        }
        this.outputFolder = folder
        this.outputName = outputName
        // Switches to GALLERY_URI and clears outputUri, so the folder and name are the only target
        // left set.
        this.outputTypeValue = OutputType.GALLERY_URI
        this.outputUri = null
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {
        /**
         * This is the Default Locale that was used in SimpleDateFormat() Instances.
         */
        var defaultLocale: Locale = Locale.US
            private set

        /**
         * This Converter converts the output name to the actual file name.
         * It exchanges strings like [<xx>] with [java.text.SimpleDateFormat.format]
         * using [defaultLocale] and the format *xx* to format [java.util.Date]
         * @see defaultLocale
         */
        var convertFileName: (String) -> String = { name ->
            val regex = Regex("[<]([^<]*)[>]")

            name.replace(regex) {
                // Each "<...>" without an inner '<' is replaced, e.g. "a<yyyy>" becomes "a" plus
                // the four-digit year. A pattern with letters SimpleDateFormat does not accept
                // throws IllegalArgumentException.
                if (it.groupValues.size > 1) {
                    SimpleDateFormat(it.groupValues[1], defaultLocale).format(Date())
                } else {
                    ""
                }
            }
        }
            /**
             * Only this class can swap the converter.
             */
            private set
    }
}
