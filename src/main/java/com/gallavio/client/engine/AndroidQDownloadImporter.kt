/*
 * Writes a local file into MediaStore's shared collection for the configured media type, and falls
 * back to the Downloads collection when the plugin gives no Uri. uniqueFileName picks a display
 * name that no row uses yet. copyToDownloads inserts a pending row, streams the file's bytes into
 * it, then clears IS_PENDING so the entry becomes visible. Both steps go through the content
 * resolver of the given context.
 */
package com.gallavio.client.engine

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import app.dialog.PlatformLocator
import com.gallavio.util.StringUtil
import java.io.File
import java.io.FileInputStream
import media.plugin.MediaTypePluginManager

internal class AndroidQDownloadImporter(
    private val mediaType: String,
    private val context: Context,
) {

    private val contentResolver by lazy {
        context.contentResolver
    }

    /**
     * Adds -0, -1 and so on before the last dot until no row has that display name, always
     * building from the original name, so photo.jpg becomes photo-0.jpg and then photo-1.jpg. A
     * name without a dot gets the number at its end. Each check is a separate query.
     */
    fun uniqueFileName(fileName: String): String {
        var uniqueFileName = fileName
        var suffixNumber = 0

        while (displayNameExists(mediaType, uniqueFileName, context)) {
            val lastDotIndex = StringUtil.lastIndexOfChar(fileName, '.')
            uniqueFileName = if (lastDotIndex != -1) {
                val suffix = fileName.substring(lastDotIndex)
                val prefix = fileName.substring(0, lastDotIndex)
                "$prefix-$suffixNumber$suffix"
            } else {
                "$fileName-$suffixNumber"
            }
            suffixNumber++
        }

        return uniqueFileName
    }

    private fun displayNameExists(
        mediaType: String, displayName: String, context: Context
    ): Boolean {
        // An extraData that is not a Uri counts as missing here, and the Downloads collection is
        // queried instead.
        val contentUri = MediaTypePluginManager.getPlugin(mediaType)
            .extraData as? Uri ?: MediaStore.Downloads.EXTERNAL_CONTENT_URI

        val selection = "${MediaStore.Downloads.DISPLAY_NAME} = ?"
        val selectionArgs = arrayOf(displayName)
        val cursor: Cursor? = context.contentResolver.query(
            contentUri, null, selection, selectionArgs, null
        )
        // A null cursor counts as no match, which ends the naming loop.
        return cursor?.use { it.count > 0 } == true
    }

    fun copyToDownloads(file: File, fileName: String): Uri? {
        // Returns null without writing anything when no row could be inserted.
        val uri = insertPendingUri(file, fileName) ?: return null
        val outputStream = contentResolver.openOutputStream(uri)
        outputStream?.use { output ->
            FileInputStream(file).use { input -> input.copyTo(output) }
        }

        // The entry stays pending until its content has been written
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.IS_PENDING, 0)
        }
        contentResolver.update(uri, contentValues, null, null)

        return uri
    }

    private fun getExtension(fileName: String): String {
        return fileName.substringAfterLast('.', "")
    }

    private fun insertPendingUri(file: File, modifiedFileName: String): Uri? {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, modifiedFileName)
            put(
                MediaStore.MediaColumns.MIME_TYPE,
                PlatformLocator.getNameParser().stripExtension(getExtension(modifiedFileName))
            )
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val contentUri = (MediaTypePluginManager.getPlugin(
            mediaType
        ).extraData ?: MediaStore.Downloads.EXTERNAL_CONTENT_URI) as Uri
        // insert can return null when the provider refuses the row, and the block below handles
        // that case.
        var uri = contentResolver.insert(contentUri, contentValues)

        if (uri == null) {
            // An entry with the same name and size already exists: replace it
            val selection =
                "${MediaStore.MediaColumns.DISPLAY_NAME}=? AND ${MediaStore.MediaColumns.SIZE}=?"
            // Because of the size filter, only a row with the same name and byte length is
            // deleted; when no such row exists, uri stays null.
            val selectionArgs = arrayOf(modifiedFileName, file.length().toString())
            val cursor = contentResolver.query(contentUri, arrayOf(MediaStore.MediaColumns._ID),
                selection, selectionArgs, null)

            cursor?.use {
                if (it.count > 0) {
                    contentResolver.delete(contentUri, selection, selectionArgs)
                    // The retry reuses the same values, so the new row also stays pending until
                    // copyToDownloads clears it.
                    uri = contentResolver.insert(contentUri, contentValues)
                }
            }
        }

        return uri
    }
}
