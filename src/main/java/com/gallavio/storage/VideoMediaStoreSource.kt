/*
 * Reads videos from the MediaStore external video collection through UriTwinDetector.
 */
package com.gallavio.storage

import android.content.ContentResolver
import android.provider.MediaStore

class VideoMediaStoreSource(contentResolver: ContentResolver) :
    UriTwinDetector(contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
