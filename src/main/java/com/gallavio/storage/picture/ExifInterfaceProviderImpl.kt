/*
 * Builds an ExifInterface from a file path or an opened Uri stream. Any exception, or a null
 * stream, yields null instead of throwing.
 */
package com.gallavio.storage.picture

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.gallavio.android.UriResolver
import java.io.File

class ExifInterfaceProviderImpl(
    private val contentResolverHelper: UriResolver
) : ExifInterfaceProvider {
    override fun getExifFromFile(file: File) = runCatching { ExifInterface(file.path) }.getOrNull()
    override fun getExifFromUri(uri: Uri) = runCatching {
        // use closes the stream once the ExifInterface has been built.
        contentResolverHelper.openInputStream2(uri)?.use { ExifInterface(it) }
    }.getOrNull()
}
