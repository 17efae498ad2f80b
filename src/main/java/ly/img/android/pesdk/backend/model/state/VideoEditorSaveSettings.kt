/*
 * Holds the export parameters for video encoding as state values, each declared through
 * ValueDelegate with a default, a boxed class token and RevertStrategy.NONE. Most settable
 * properties have private setters, so outside code can only read them, and exportFrameRate is a
 * val with no setter at all. Instances are rebuilt from a Parcel through CREATOR, which passes the
 * parcel up to SaveSettings, and copies come from the inherited clone.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Contains settings used for video export.
 */
open class VideoEditorSaveSettings @JvmOverloads constructor(parcel: Parcel? = null) : SaveSettings(parcel) {

    /**
     * The bitrate of the video encoder.
     *
     * @see bitsPerPixel
     */
    var bitRate: Int by ValueDelegate(
        -1,
        Int::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null,
        null,
        null,
        null,
        null
    )
        /**
         * The default of -1 is stored as is; nothing in this class derives the bitrate from
         * bitsPerPixel.
         */
        private set

    /**
     * The bitsPerPixel of the video encoder.
     *
     * @see bitRate
     */
    var bitsPerPixel: Float? by ValueDelegate<Float?>(
        null,
        Float::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null,
        null,
        null,
        null,
        null
    )
        /**
         * Declared nullable and typed explicitly so that null can be the default, with the boxed
         * Float class as its token.
         */
        private set

    /**
     * The exported video frame size.
     *
     * Default value is [defaultExportSize].
     */
    var exportSize: ImageSize by ValueDelegate(
        defaultExportSize,
        ImageSize::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null,
        null,
        null,
        null,
        null
    )
        /**
         * The default comes from the companion's defaultExportSize, so changing that field changes
         * the starting size of every new instance.
         */
        private set

    /**
     * The I-Frame Interval in seconds.
     *
     * Default: 2 seconds
     */
    var iFrameIntervalInSeconds: Int by ValueDelegate(
        2,
        Int::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null,
        null,
        null,
        null,
        null
    )
        private set

    /**
     * Allow fast trim if the trim section matches key frames.
     */
    var allowFastTrim: Boolean by ValueDelegate(
        false,
        Boolean::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null,
        null,
        null,
        null,
        null
    )
        private set

    /**
     * True to allow device orientation metadata.
     */
    var allowOrientationMatrixMetadata: Boolean by ValueDelegate(
        false,
        Boolean::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null,
        null,
        null,
        null,
        null
    )
        private set

    /**
     * Frame rate of the exported video.
     */
    val exportFrameRate: Int by ValueDelegate(
        -1,
        Int::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null,
        null,
        null,
        null,
        null
    )

    /**
     * Made public so callers outside the class hierarchy can copy settings; the checked exception
     * stays declared for Java callers.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val defaultExportSize: ImageSize = ImageSize.h720

        @JvmField
        val CREATOR: Parcelable.Creator<VideoEditorSaveSettings> = object : Parcelable.Creator<VideoEditorSaveSettings> {
            // The non-null parcel goes through the same constructor that builds defaults, so
            // restoring relies on SaveSettings reading the parcel.
            override fun createFromParcel(source: Parcel): VideoEditorSaveSettings = VideoEditorSaveSettings(source)

            // Returns an array of the given size filled with nulls, as Parcelable.Creator
            // requires.
            override fun newArray(size: Int): Array<VideoEditorSaveSettings?> = arrayOfNulls(size)
        }
    }
}
