/*
 * Picture item for a content Uri. Its EXIF data is read lazily through the provider and used both
 * to detect orientation changes and to fill EXIF columns on new records.
 */
package com.gallavio.storage.picture

import android.net.Uri
import com.gallavio.android.UriResolver
import com.gallavio.client.storage.Record
import com.gallavio.storage.LocalUriItem

class LocalUriPictureItem(
    uri: Uri,
    contentResolverHelper: UriResolver,
    private val exifInterfaceProvider: ExifInterfaceProvider
) : LocalUriItem(
    uri, contentResolverHelper
), PictureItem {

    override fun getMediaType() = defaultMediaType()
    private val pictureCreationDate by lazy {
        contentResolverHelper.getSize(uri)
    }
    override fun getCreationDate(): Long = pictureCreationDate
    override val exif by lazy { exifInterfaceProvider.getExifFromUri(uri) }

    /**
     * A record also counts as changed when its stored orientation differs from the EXIF one, even
     * if the base check finds no change.
     */
    override fun hasChanged(tuple: Record): Boolean =
        super.hasChanged(tuple) || isOrientationChanged(tuple)

    override fun populateExtra(tuple: Record, isNew: Boolean) {
        super.populateExtra(tuple, isNew)
        applyExifMetadata(tuple, isNew)
    }
}
