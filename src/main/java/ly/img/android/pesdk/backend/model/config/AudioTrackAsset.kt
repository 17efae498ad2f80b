package ly.img.android.pesdk.backend.model.config

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import ip.SafeSupplier
import java.util.UUID
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.AssetResolver

/**
 * This asset represents an audio track.
 */
@Keep
class AudioTrackAsset : AbstractAsset {

    /**
     * See [AudioSource]
     */
    val audioSource: AudioSource

    /**
     * Optional: title of this audio track. If `null` the title will be fetched from the metadata.
     */
    var title: String?

    /**
     * Optional: artist of this audio track. If `null` the artist will be fetched from the metadata.
     */
    var artist: String?

    /**
     * Optional: duration of this audio track in seconds. If not positive, the duration will be fetched from the metadata.
     */
    internal var durationInSeconds: Int

    /**
     * Optional: cover of this audio track. If `null` the cover will be fetched from the metadata.
     */
    internal var cover: ImageSource?

    override val configType = AudioTrackAsset::class.java

    /**
     * Reads in the same order writeToParcel writes. The audio source must be present, and the
     * other fields may be null.
     */
    constructor(parcel: Parcel) : super(parcel) {
        audioSource = parcel.readParcelable(AudioSource::class.java.classLoader)!!
        title = parcel.readString()
        artist = parcel.readString()
        durationInSeconds = parcel.readInt()
        cover = parcel.readParcelable(ImageSource::class.java.classLoader)
    }

    /**
     * Creates a new asset for the given [AudioSource].
     *
     * @param id             Id of the audio track.
     * @param audioSource    See [AudioSource] for details.
     * @param title          Optional: title of this audio track. If `null` the title will be fetched from the metadata.
     * @param artist         Optional: artist of this audio track. If `null` the artist will be fetched from the metadata.
     * @param durationInSeconds Optional: duration of this audio track in seconds. If not positive, the duration will be fetched from the metadata.
     * @param cover          Optional: cover of this audio track. If `null` the cover will be fetched from the metadata.
     */
    @JvmOverloads
    constructor(
            id: String,
            audioSource: AudioSource,
            title: String? = null,
            artist: String? = null,
            durationInSeconds: Int = -1,
            cover: ImageSource? = null
    ) : super(id) {
        this.audioSource = audioSource
        this.title = title
        this.artist = artist
        // A value of zero or below means fetchDuration looks the duration up in the format info.
        this.durationInSeconds = durationInSeconds
        this.cover = cover
    }

    /**
     * Creates a new asset for the given [AudioSource] and auto generated id.
     *
     * @param audioSource    See [AudioSource] for details.
     * @param title          Optional: title of this audio track. If `null` the title will be fetched from the metadata.
     * @param artist         Optional: artist of this audio track. If `null` the artist will be fetched from the metadata.
     * @param durationInSeconds Optional: duration of this audio track in seconds. If not positive, the duration will be fetched from the metadata.
     * @param cover          Optional: cover of this audio track. If `null` the cover will be fetched from the metadata.
     */
    @JvmOverloads
    internal constructor(
            audioSource: AudioSource,
            title: String? = null,
            artist: String? = null,
            durationInSeconds: Int = -1,
            cover: ImageSource? = null
    ) : this("imgly_audio_unknown_${UUID.randomUUID()}", audioSource, title, artist, durationInSeconds, cover)

    /**
     * Nothing in the parcel needs special handling such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Return the artist of this audio track. Fetch it from metadata in case
     * there is no artist to setup with [ly.img.android.pesdk.backend.model.config.AudioTrackAsset].
     */
    fun fetchArtist(): String = artist ?: run {
        // This flag also gates the title and duration lookups below, not just the artist.
        if (FETCH_ARTISTS_FROM_METADATA) {
            // Returns an empty string when neither the asset nor the metadata supplies an artist,
            // so callers never get null.
            SafeSupplier.orFallback(audioSource.fetchMetadata().artist) { artist } ?: ""
        } else {
            ""
        }
    }

    /**
     * Return the cover [Bitmap] of this audio track. Fetch it from metadata in case
     * there is no cover to setup with [ly.img.android.pesdk.backend.model.config.AudioTrackAsset].
     */
    fun fetchCover(): Bitmap? {
        // Null when no cover is set and none can be taken from metadata.
        return fetchCoverImageSource()?.bitmap
    }

    /**
     * Return the cover [ImageSource] of this audio track. Fetch it from metadata in case
     * there is no cover to setup with [ly.img.android.pesdk.backend.model.config.AudioTrackAsset].
     */
    fun fetchCoverImageSource(): ImageSource? {
        // A cover set on the asset always wins, and metadata is only read when it is null.
        return cover ?: when {
            FETCH_THUMBNAIL_FROM_METADATA -> {
                // A reported cover only shows that one exists. The image source is built from the
                // audio source itself, not from that cover.
                val coverSource: ImageSource? = audioSource.fetchMetadata().cover?.let { ImageSource.create(audioSource) }
                SafeSupplier.orFallback(coverSource) { cover }
            }
            else -> null
        }
    }

    /**
     * Return the duration in seconds of this audio track. Fetch it from metadata in case
     * there is no duration to setup with [ly.img.android.pesdk.backend.model.config.AudioTrackAsset].
     */
    fun fetchDuration(): Int {
        // Only a positive stored duration is used directly. The result is -1 when nothing is known
        // or the lookup is disabled.
        return durationInSeconds.takeIf { it > 0 }
                ?: when {
                    // The duration lookup depends on the artists flag, not the thumbnail flag.
                    FETCH_ARTISTS_FROM_METADATA -> {
                        // A missing format info becomes -1, the same value as an unknown duration.
                        SafeSupplier.orFallback(audioSource.fetchFormatInfo()?.durationInSeconds ?: -1) { durationInSeconds }
                    }
                    else -> -1
                }
    }

    /**
     * Return the title of this audio track. Fetch it from metadata in case
     * there is no title to setup with [ly.img.android.pesdk.backend.model.config.AudioTrackAsset].
     */
    fun fetchTitle(): String = title ?: run {
        // Same rules as fetchArtist: the stored title first, then metadata, otherwise an empty
        // string.
        if (FETCH_ARTISTS_FROM_METADATA) {
            SafeSupplier.orFallback(audioSource.fetchMetadata().title) { title } ?: ""
        } else {
            ""
        }
    }

    /**
     * Order must match the parcel constructor. The superclass fields come first.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(audioSource, flags)
        dest.writeString(title)
        dest.writeString(artist)
        dest.writeInt(durationInSeconds)
        dest.writeParcelable(cover, flags)
    }

    /**
     * These flags are global and change the fetch behaviour of every instance at once.
     */
    companion object {


        /**
         * If true it will try to load artist, title and duration from metadata if they are not set.
         */
        @JvmField
        var FETCH_ARTISTS_FROM_METADATA = true

        /**
         * If true it will try to load cover from metadata if
         * [ly.img.android.pesdk.backend.model.config.AudioTrackAsset.cover] is null.
         */
        @JvmField
        var FETCH_THUMBNAIL_FROM_METADATA = true

        /**
         * Required by the Android Parcelable contract to recreate instances from a parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AudioTrackAsset> = object : Parcelable.Creator<AudioTrackAsset> {
            override fun createFromParcel(source: Parcel): AudioTrackAsset {
                return AudioTrackAsset(source)
            }

            override fun newArray(size: Int): Array<AudioTrackAsset?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Creates a new temporary asset for the given [AudioSource].
         *
         * @param resolver       The resolver to create a preview for this asset.
         * @param id             Id of the audio track.
         * @param audioSource    See [AudioSource] for details.
         * @param title          Optional: title of this audio track. If `null` the title will be fetched from the metadata.
         * @param artist         Optional: artist of this audio track. If `null` the artist will be fetched from the metadata.
         * @param durationInSeconds Optional: duration of this audio track in seconds. If not positive, the duration will be fetched from the metadata.
         * @param cover          Optional: cover of this audio track. If `null` the cover will be fetched from the metadata.
         */
        @JvmStatic
        fun createTemporaryAsset(
                resolver: AssetResolver<AudioTrackAsset>?,
                id: String,
                audioSource: AudioSource,
                title: String?,
                artist: String?,
                durationInSeconds: Int,
                cover: ImageSource?): AudioTrackAsset {
            // Same as the public constructor, except the asset is flagged temporary and keeps the
            // resolver.
            val audioTrackAsset = AudioTrackAsset(id, audioSource, title, artist, durationInSeconds, cover)
            audioTrackAsset.flagAsTemporary(resolver)

            return audioTrackAsset
        }

        /**
         * Creates a new temporary asset for the given [AudioSource] and auto generated id.
         *
         * @param resolver       The resolver to create a preview for this asset.
         * @param audioSource    See [AudioSource] for details.
         * @param title          Optional: title of this audio track. If `null` the title will be fetched from the metadata.
         * @param artist         Optional: artist of this audio track. If `null` the artist will be fetched from the metadata.
         * @param durationInSeconds Optional: duration of this audio track in seconds. If not positive, the duration will be fetched from the metadata.
         * @param cover          Optional: cover of this audio track. If `null` the cover will be fetched from the metadata.
         */
        @JvmStatic
        fun createTemporaryAsset(
                resolver: AssetResolver<AudioTrackAsset>?,
                audioSource: AudioSource,
                title: String?,
                artist: String?,
                durationInSeconds: Int,
                cover: ImageSource?
        ): AudioTrackAsset {
            // A random id is generated on every call, so two assets for the same source never
            // compare equal.
            return createTemporaryAsset(resolver, "imgly_audio_unknown_${UUID.randomUUID()}", audioSource, title, artist, durationInSeconds, cover)
        }
    }
}
