/*
 * Audio twin detector: a UriTwinDetector aimed at MediaStore's external audio collection.
 */
package com.gallavio.storage

import android.content.ContentResolver
import android.provider.MediaStore

internal class AudioTwinDetection(contentResolver: ContentResolver) :
    UriTwinDetector(contentResolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
