/*
 * Picture item for a local file. Its EXIF data is loaded lazily and shared by the creation date,
 * change detection and the filling of extra columns.
 */
package com.gallavio.storage.picture

import com.gallavio.client.storage.Record
import com.gallavio.storage.LocalFileItem
import java.io.File

class LocalFilePictureItem(
    file: File,
    private val exifInterfaceProvider: ExifInterfaceProvider
) : LocalFileItem(file), PictureItem {

    override fun getMediaType() = defaultMediaType()
    /**
     * Falls back to the file's last-modified time when there is no EXIF data or no usable capture
     * date.
     */
    private val pictureCreationDate by lazy { exif?.parseCreationDate() ?: getLastModified() }
    override fun getCreationDate(): Long = pictureCreationDate
    override val exif by lazy { exifInterfaceProvider.getExifFromFile(file) }

    override fun hasChanged(tuple: Record): Boolean =
        super.hasChanged(tuple) || isOrientationChanged(tuple)

    override fun populateExtra(tuple: Record, isNew: Boolean) {
        super.populateExtra(tuple, isNew)
        applyExifMetadata(tuple, isNew)
    }
}
