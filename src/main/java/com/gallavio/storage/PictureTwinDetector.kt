/*
 * UriTwinDetector bound to the media store's external images collection.
 */
package com.gallavio.storage

import android.content.ContentResolver
import android.provider.MediaStore

class PictureTwinDetector(
    contentResolver: ContentResolver
) : UriTwinDetector(
    contentResolver,
    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
)
