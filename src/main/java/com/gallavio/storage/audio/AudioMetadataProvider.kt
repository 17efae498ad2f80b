/*
 * Supplies audio tags as Storage.FileInfo for a local file or a content Uri.
 */
package com.gallavio.storage.audio

import android.net.Uri
import com.gallavio.util.Storage
import java.io.File

interface AudioMetadataProvider {
    fun getMetadataFromFile(file : File): Storage.FileInfo?
    fun getMetadataFromUri(uri : Uri): Storage.FileInfo?
}
