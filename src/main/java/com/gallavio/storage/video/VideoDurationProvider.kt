/*
 * Reads a video's duration from either a File or a Uri; null means no duration.
 */
package com.gallavio.storage.video

import android.net.Uri
import java.io.File

interface VideoDurationProvider {

    fun getDurationFromFile(file: File): Long?

    fun getDurationFromUri(uri: Uri): Long?

}
