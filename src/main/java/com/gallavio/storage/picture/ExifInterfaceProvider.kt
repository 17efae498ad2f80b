/*
 * Opens EXIF data for a picture given as a local file or a content Uri.
 */
package com.gallavio.storage.picture

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File

interface ExifInterfaceProvider {
    fun getExifFromFile(file : File) : ExifInterface?
    fun getExifFromUri(uri : Uri) : ExifInterface?
}
