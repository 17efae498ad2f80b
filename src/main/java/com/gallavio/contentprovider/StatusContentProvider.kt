/*
 * A read-only content provider that returns one status row holding a login flag and a sync offset
 * taken from the Controller's task queue. onCreate pre-initialises the app so the Controller can
 * be reached when queries arrive. Insert, update, delete and getType do nothing and return null or
 * 0.
 */
package com.gallavio.contentprovider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import app.sapi.SyncAnchor
import status.StatusColumns

class StatusContentProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // context can be null here; its applicationContext is passed on as is.
        AppInitializer.preInit(context?.applicationContext)
        return true
    }

    override fun query(
            uri: Uri,
            projection: Array<out String>?,
            selection: String?,
            selectionArgs: Array<out String>?,
            sortOrder: String?
    ): Cursor {

        // The uri, projection, selection and sort arguments are all ignored, and each call builds
        // a fresh cursor with one row.
        val matrixCursor = MatrixCursor(StatusColumns.columns())

        matrixCursor.newRow()
                .add("is_logged", getIsLogged())
                .add("sync_date", getSyncDate())

        return matrixCursor
    }

    /**
     * Writes are not supported: insert returns null, and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    /**
     * Returns 1 when no credential check is pending and 0 otherwise, as a Long for the cursor
     * column.
     */
    fun getIsLogged() = if (!Controller.getInstance().configuration.isCredCheckPending) 1L else 0L

    /**
     * Takes the offset of the last enabled and working source, or 0 when there is none. Each
     * anchor must be a SyncAnchor, or the cast throws.
     */
    fun getSyncDate() = Controller
            .getInstance()
            .taskQueue
            .enabledSources
            .toList()
            .map { it.source.anchor as SyncAnchor }
            .map { it.offset }
            .lastOrNull() ?: 0L
}
