package com.gallavio.storage.audio

import android.net.Uri
import com.gallavio.util.MediaFileManager
import java.io.File

/**
 * A null result means no metadata is available for that source.
 */
interface AudioMetadataProvider {
    fun getMetadataFromFile(file : File): MediaFileManager.FileInfo?
    fun getMetadataFromUri(uri : Uri): MediaFileManager.FileInfo?
}
