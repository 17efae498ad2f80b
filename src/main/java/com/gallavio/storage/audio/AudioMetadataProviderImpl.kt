/*
 * Delegates both lookups to PlatformLocator's formatter, fetched again on each call: describeFile
 * for files and describeUri for Uris.
 */
package com.gallavio.storage.audio

import android.net.Uri
import java.io.File
import app.dialog.PlatformLocator

class AudioMetadataProviderImpl : AudioMetadataProvider {
    override fun getMetadataFromFile(file: File) = PlatformLocator.getFormatter().describeFile(file)
    override fun getMetadataFromUri(uri: Uri) = PlatformLocator.getFormatter().describeUri(uri)
}
