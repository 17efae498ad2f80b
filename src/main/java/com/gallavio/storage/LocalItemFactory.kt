/*
 * Turns a File or a content Uri into a LocalItem whose concrete kind depends on the media type
 * MediaTypePluginManager resolves against the given SyncSource's keys. Both paths first resolve a
 * type string. When none is found they fail with a LocalItemNotSupportedException, which is also
 * sent to Crashlytics. Otherwise they map "picture", "video" and "audio" to dedicated item classes
 * and anything else to a generic file or Uri item. The File path works on the file name, while the
 * Uri path works on the string returned by the resolver's getMimeType.
 */
package com.gallavio.storage

import android.net.Uri
import com.gallavio.android.UriResolver
import com.gallavio.storage.audio.AudioMetadataProvider
import com.gallavio.storage.audio.AudioMetadataProviderImpl
import com.gallavio.storage.audio.LocalFileAudioItem
import com.gallavio.storage.audio.LocalUriAudioItem
import com.gallavio.storage.picture.ExifInterfaceProvider
import com.gallavio.storage.picture.ExifInterfaceProviderImpl
import com.gallavio.storage.picture.LocalFilePictureItem
import com.gallavio.storage.picture.LocalUriPictureItem
import com.gallavio.storage.video.DefaultVideoDurationProvider
import com.gallavio.storage.video.LocalFileVideoItem
import com.gallavio.storage.video.LocalUriVideoItem
import com.gallavio.storage.video.VideoDurationProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.rxjava3.core.Single
import media.plugin.MediaTypePluginManager
import app.dialog.PlatformLocator
import app.plugins.SyncSource
import java.io.File

class LocalItemFactory(
    private val contentResolverHelper: UriResolver,
    private val exifInterfaceProvider: ExifInterfaceProvider,
    private val videoDurationProvider: VideoDurationProvider,
    private val musicMetadataProvider: AudioMetadataProvider,
    private val firebaseCrashlytics: FirebaseCrashlytics
) : LocalItemSource {

    private fun extractExtension(filename: String): String? {
        val nameParser = PlatformLocator.getNameParser()
        return nameParser.getExtension(filename)
    }

    /**
     * Builds the error text from the failing name: an empty name gives "filename is empty", and a
     * name for which the parser finds no extension gives "filename without extension". Any other
     * name reports its extension as unsupported.
     */
    private fun describeFilenameError(filename: String): String {
        return when {
            filename.isEmpty() -> "filename is empty"
            extractExtension(filename).isNullOrEmpty() -> "filename without extension"
            else -> "extension '${extractExtension(filename)}' not supported"
        }
    }

    /**
     * Convenience constructor that wires in the default EXIF, video duration and audio metadata
     * providers and the shared Crashlytics instance.
     */
    constructor(contentResolverHelper: UriResolver) : this(
        contentResolverHelper,
        ExifInterfaceProviderImpl(contentResolverHelper),
        DefaultVideoDurationProvider(),
        AudioMetadataProviderImpl(),
        FirebaseCrashlytics.getInstance()
    )

    override fun from(file: File, refreshablePlugin: SyncSource): Single<LocalItem> {
        return Single
            .just(file.name)
            .map { fileName ->
                val mediaPlugin = MediaTypePluginManager.findTypeFor(fileName, refreshablePlugin.getKeys())
                if (mediaPlugin.isNullOrEmpty()) {
                    val doesNotSupportLabel = refreshablePlugin.label
                    val errData = describeFilenameError(fileName)
                    // The exception is reported to Crashlytics and then thrown, which ends the
                    // Single with that error.
                    val exception = LocalItemNotSupportedException(errData, doesNotSupportLabel)
                    firebaseCrashlytics.recordException(exception)
                    throw exception
                }
                mediaPlugin
            }
            .map {
                when (it) {
                    "picture" -> LocalFilePictureItem(file, exifInterfaceProvider)
                    "video" -> LocalFileVideoItem(file, videoDurationProvider)
                    "audio" -> LocalFileAudioItem(file, musicMetadataProvider)
                    else -> LocalFileItem(file)
                }
            }
    }

    override fun fromUri(uri: Uri, refreshablePlugin: SyncSource): Single<LocalItem> {
        return Single
            .just(uri)
            .map(contentResolverHelper::getMimeType)
            .map { name ->
                val mediaPlugin = MediaTypePluginManager.findTypeFor(name, refreshablePlugin.getKeys())
                if (mediaPlugin.isNullOrEmpty()) {
                    val doesNotSupportLabel = refreshablePlugin.label
                    val errData = describeFilenameError(name)
                    val exception = LocalItemNotSupportedException(errData, doesNotSupportLabel)
                    firebaseCrashlytics.recordException(exception)
                    throw exception
                }
                mediaPlugin
            }
            .map {
                when (it) {
                    "picture" -> LocalUriPictureItem(uri, contentResolverHelper, exifInterfaceProvider)
                    "video" -> LocalUriVideoItem(uri, contentResolverHelper, videoDurationProvider)
                    "audio" -> LocalUriAudioItem(uri, contentResolverHelper, musicMetadataProvider)
                    else -> LocalUriItem(uri, contentResolverHelper)
                }
            }
    }
}
