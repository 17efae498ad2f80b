/*
 * Answers questions about content uris through the app's ContentResolver. For each call it picks
 * between MediaStore columns, OpenableColumns and DocumentFile, depending on whether the uri is a
 * document uri and whether the device runs below Android 10 or on 10 and up. Each lookup (folder
 * name, file name, file, path, time, stream) runs its own query, and no state is kept beyond the
 * Context. Several lookups turn failures into an empty string, null or 0 instead of throwing.
 * exists, toFile, query2 and the date and display name queries do not catch exceptions.
 */
package com.gallavio.android

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import com.anggrayudi.storage.file.DocumentFileCompat
import com.anggrayudi.storage.file.getAbsolutePath
import com.gallavio.util.FileUtils
import com.gallavio.util.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

class ContentResolverHelperImpl(
    private val context: Context
) : UriResolver {
    /**
     * Gets the name of the folder that contains the [uri].
     */
    override fun getDisplayName(uri: Uri): String? {
        // Below Android 10 the folder comes from the absolute file path in the DATA column, so a
        // path ending in DCIM/Camera/img.jpg yields Camera. This branch always returns, so the
        // code below it runs only on Android 10 and up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return try {
                context.contentResolver.query(
                    uri, listOf(MediaStore.Images.ImageColumns.DATA).toTypedArray(),
                    null, null, null
                ).use { cursor ->
                    val name = run {
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                val pathIndex =
                                    cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                                val path = cursor.getString(pathIndex)
                                File(path).parentFile?.name
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    }
                    // A null cursor, an empty result or a path without a parent all end up as an
                    // empty string rather than null.
                    name.orEmpty()
                }
            } catch (e: Exception) {
                // Any failure while querying or reading the cursor is logged and becomes an empty
                // string.
                Logger.errorWithCause(TAG, ::dataPathErrorMessage, e)
                ""
            }
        }
        // For document uris the parent DocumentFile is tried first; when it has none, the folder
        // is cut out of the uri path instead.
        if (isCloudUri(uri)) {
            val parentFile = DocumentFile.fromSingleUri(context, uri)?.parentFile
            if (parentFile != null) {
                return parentFile.name
            }

            // the document path is after the last ':' of the uri path
            val path = uri.path?.substring(uri.path?.let { it.lastIndexOf(':') + 1 } ?: 0)

            // The second-to-last segment is the folder. For a uri path ending in
            // primary:DCIM/Camera/img.jpg, path is DCIM/Camera/img.jpg and the result is Camera. A
            // path with no '/' falls through to the RELATIVE_PATH query.
            val splitPath = path?.split('/')
            if (splitPath != null && splitPath.size > 1) {
                return splitPath[splitPath.size - 2]
            }
        }
        // RELATIVE_PATH holds a volume-relative folder such as DCIM/Camera/, and File.name drops
        // the trailing slash to give Camera. The result stays empty when there is no row or the
        // query fails.
        var fileName = ""
        try {
            context.contentResolver.query(uri, listOf(MediaStore.Images.ImageColumns.RELATIVE_PATH).toTypedArray(), null, null, null).use { cursor ->
                if (cursor?.moveToFirst() == true) {
                    val path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.RELATIVE_PATH))
                    fileName = File(path).name
                }
            }
        } catch (e: Exception) {
            Logger.errorWithCause(TAG, ::relativePathErrorMessage, e)
        }

        return fileName
    }

    /**
     * True only when the query yields at least one row; a null cursor counts as false, and query
     * exceptions reach the caller.
     */
    override fun exists(uri: Uri): Boolean = context.contentResolver.query(uri, null, null, null, null)?.use {
        it.moveToFirst()
    } == true

    /**
     * Any uri backed by a documents provider counts here, local ones included.
     */
    override fun isCloudUri(uri: Uri): Boolean = DocumentFile.isDocumentUri(context, uri)

    /**
     * Gets the file name of the [uri]: the display name for document uris and from Android 10 on,
     * else the name of the file behind the uri.
     */
    override fun getMimeType(uri: Uri): String =
        if (isCloudUri(uri) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            queryDisplayName(uri)
        } else {
            getFileName(uri)
        }

    override fun getResolver(): ContentResolver = context.contentResolver

    override fun toFile(uri: Uri): File? {
        // Reads the DATA column as an absolute path and wraps it in a File without checking that
        // it exists; a null cursor or no row gives null.
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                return File(cursor.getString(dataIndex))
            }
        }
        return null
    }

    /**
     * Resolves through DocumentFileCompat and its getAbsolutePath extension, giving null when no
     * DocumentFile can be built for the uri.
     */
    override fun getPath(uri: Uri): String? = DocumentFileCompat.fromUri(context, uri)?.let { file ->
        file.getAbsolutePath(context)
    }

    /**
     * Gets the time of the [uri].
     * It is the creation time of the file in Android versions previous to Android 10.
     *
     * For Android 10 and up, it is the date taken time, or the date added time
     * when no date taken is available.
     */
    override fun getSize(uri: Uri): Long = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        getFileSize(uri)
    } else {
        readDateTaken(uri)
    }

    /**
     * Tries to open an [InputStream] for the given [uri].
     * If no InputStream could be opened, null is returned.
     */
    override fun openInputStream2(uri: Uri): InputStream? = try {
        // A missing target is an expected case and gives null quietly; any other exception is
        // logged before null is returned.
        context.contentResolver.openInputStream(uri)
    } catch (e: FileNotFoundException) {
        null
    } catch (e: Exception) {
        Logger.errorWithCause(TAG, { openStreamErrorMessage(uri) }, e)
        null
    }

    /**
     * Passes no selection, arguments or sort order, so the caller gets every row the uri yields
     * and must close the cursor.
     */
    override fun query2(uri: Uri, projection: Array<String>): Cursor? = context.contentResolver.query(
        uri,
        projection,
        null,
        null,
        null
    )

    /**
     * The time before Android 10 is the creation time FileUtils reports for the file behind the
     * uri, or 0 when no file resolves.
     */
    private fun getFileSize(uri: Uri): Long = toFile(uri)?.let { file ->
        FileUtils.getCreationTime(file)
    } ?: 0L

    private fun readDateTaken(uri: Uri): Long {
        val queryProjection = arrayOf(
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED
        )
        context.contentResolver.query(uri, queryProjection, null, null, null).use { cursor ->
            if (cursor?.moveToFirst() == true) {
                val dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)
                val dateTaken = cursor.getLong(dateTakenIndex)
                return if (dateTaken == 0L) {
                    // no date taken: fall back to the date added, which is in seconds
                    val dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)
                    // The factor of 1000 puts the fallback in the same milliseconds unit as
                    // DATE_TAKEN, so 1600000000 becomes 1600000000000.
                    cursor.getLong(dateAddedIndex) * 1000
                } else {
                    dateTaken
                }
            }
        }
        // A null cursor or an empty result gives 0.
        return 0
    }

    private fun getFileName(uri: Uri): String = toFile(uri)?.name.orEmpty()

    /**
     * Returns the first row's DISPLAY_NAME, or an empty string when there is no cursor, no row or
     * a null name.
     */
    private fun queryDisplayName(uri: Uri): String {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val displayNameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                cursor.getString(displayNameColumn)?.let { return it }
            }
        }
        return ""
    }

    /**
     * These builders are handed to Logger.errorWithCause as functions, not as finished strings.
     */
    private fun relativePathErrorMessage(): String = "Failed to read parent folder"
    private fun dataPathErrorMessage(): String = "Failed to read parent folder"
    private fun openStreamErrorMessage(uri: Uri): String = "Cannot open the stream to Uri: $uri"

    companion object {
        private const val TAG = "ContentResolverHelperImpl"
    }
}
