package com.gallavio.storage

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.gallavio.android.UriResolver
import com.gallavio.client.storage.Record
import com.gallavio.client.storage.Table
import com.gallavio.util.putStringColumn
import app.mediametadata.MediaMetadataUtils
import java.io.File
import java.util.TimeZone

open class LocalUriItem(
    private val uri: Uri,
    private val resolverHelper: UriResolver
) : LocalItem() {

    companion object {
        /**
         * The index comments are only labels: every read looks its column up by name with
         * getColumnIndex.
         */
        private val defaultProjection = arrayOf(
            MediaStore.Images.Media.DISPLAY_NAME,       // 0 - Name
            MediaStore.Images.Media.SIZE,               // 1 - Size
            MediaStore.Images.Media.DATE_ADDED,         // 2 - Creation date
            MediaStore.Images.Media.DATE_TAKEN,         // 3 - Date taken
            MediaStore.Images.Media.DATE_MODIFIED,      // 4 - Modification date
            MediaStore.Images.Media.MIME_TYPE,          // 5 - Mime type
            MediaStore.Images.Media.DATA                // 6 - Path
        )

        /**
         * Used for cloud URIs. It has no DATA or date-taken column, which is why the cloud
         * branches read last_modified for each date and ask the resolver for the path.
         */
        private val mediaStoreProjection = arrayOf(
            MediaStore.MediaColumns.DISPLAY_NAME,       // 0 - Name
            MediaStore.MediaColumns.SIZE,               // 1 - Size
            MediaStore.MediaColumns.MIME_TYPE,          // 2 - Mime type
            "last_modified"                             // 3 - Modification date
        )
    }

    private val path: String by lazy {
        cursor?.let { cursor ->
            readPath(cursor)
        } ?: ""
    }

    private val cachedName: String by lazy {
        cursor?.let { cursor ->
            readDisplayName(cursor)
        } ?: ""
    }

    private val cachedSize: Long by lazy {
        cursor?.let { cursor ->
            readSize(cursor)
        } ?: 0L
    }

    private val cachedLastModified: Long by lazy {
        cursor?.let { cursor ->
            val result = readDateModified(cursor)
            TimeZone.getDefault().getOffset(result)
            result
        } ?: 0L
    }

    private val cachedCreationDate: Long by lazy {
        // Date taken comes first. A reading of 0 falls back to date added, e.g. taken 0 and added
        // 1700000000 s gives 1700000000000 ms.
        var creationDate = cursor?.let { readDateTaken(it) } ?: 0L
        if (creationDate == 0L) {
            creationDate = cursor?.let { readDateAdded(it) } ?: 0L
        }
        creationDate
    }

    private val cachedMimeType: String by lazy {
        cursor?.let { cursor ->
            readMimeType(cursor)
        } ?: ""
    }

    private val mediaType: String  = "file"

    private val cachedNativeFolderName: String? by lazy {
        resolverHelper.getDisplayName(uri)
    }

    //
    // Cursor over our URI projection, we keep it open and close it only at the end
    //
    private val cursor: Cursor? by lazy {
        // Only the first row is used. An empty result is closed at once and becomes null, so every
        // cached value takes its fallback.
        resolverHelper.query2(uri, projection)?.let { cursor ->
            if (cursor.moveToFirst()) cursor else { cursor.close(); null }
        }
    }


    private val projection: Array<String> by lazy {
        // isCloudUri decides this projection and every read* branch, so they always agree on which
        // columns exist.
        if (resolverHelper.isCloudUri(uri)) mediaStoreProjection else defaultProjection
    }

    private fun readDateAdded(cursor: Cursor): Long =
        if (resolverHelper.isCloudUri(uri)) {
            cursor.getLong(cursor.getColumnIndex("last_modified"))
        } else {
            // DATE_ADDED is in seconds, so it is scaled to milliseconds: 1700000000 becomes
            // 1700000000000.
            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)) * 1000
        }

    private fun readDateTaken(cursor: Cursor): Long =
        if (resolverHelper.isCloudUri(uri)) {
            cursor.getLong(cursor.getColumnIndex("last_modified"))
        } else {
            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN))
        }

    private fun readDateModified(cursor: Cursor): Long =
        if (resolverHelper.isCloudUri(uri)) {
            cursor.getLong(cursor.getColumnIndex("last_modified"))
        } else {
            // Scaled from seconds to milliseconds like DATE_ADDED; the cloud last_modified value
            // is used as read.
            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)) * 1000
        }

    private fun readMimeType(cursor: Cursor): String? =
        if (resolverHelper.isCloudUri(uri)) {
            cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE))
        } else {
            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE))
        }

    private fun readDisplayName(cursor: Cursor): String? =
        if (resolverHelper.isCloudUri(uri)) {
            cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
        } else {
            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
        }

    private fun readPath(cursor: Cursor): String? =
        if (resolverHelper.isCloudUri(uri)) {
            // The cloud projection lacks a path column, so the resolver supplies the path instead.
            resolverHelper.getPath(uri)
        } else {
            cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
        }

    private fun readSize(cursor: Cursor): Long =
        if (resolverHelper.isCloudUri(uri)) {
            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
        } else {
            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
        }

    fun getUri(): Uri = uri

    fun getResolverHelper(): UriResolver = resolverHelper

    override fun release() {
        // If nothing was read yet, touching cursor here runs the query only to close it.
        // populateTuple calls this in its finally block after filling the tuple, so every value it
        // needs has been cached by then.
        cursor?.close()
    }

    /**
     * Looks for an existing record by URI first, then by the file path read from the cursor.
     */
    override fun createTuple(table: Table): Record? =
        MediaMetadataUtils.findItemByUri(uri, table)
            ?: MediaMetadataUtils.findItemByFile(File(path), table)

    override fun getCreationDate(): Long = cachedCreationDate

    override fun getLastModified(): Long = cachedLastModified

    override fun getMediaType(): String = mediaType

    override fun getMimeType(): String? = cachedMimeType

    override fun getName(): String = cachedName

    override fun getNativeFolderName(): String? = cachedNativeFolderName

    override fun getSize(): Long = cachedSize

    override fun populateExtra(tuple: Record, isNew: Boolean) {
        tuple.putStringColumn("item_uri", uri.toString())
        // Runs inside populateTuple before release, so path can still be read from the open
        // cursor.
        tuple.putStringColumn("item_path", "file://$path")
    }
}
