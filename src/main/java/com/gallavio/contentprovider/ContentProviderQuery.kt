/*
 * Runs ContentResolver queries described by a QueryInfo, choosing the overload by SDK level. From
 * API 26 the fields go into a query-args Bundle; below that, the selection goes in as a string and
 * the sort and limit are joined into the sortOrder argument. Any Throwable during the query is
 * logged and becomes null. A null return therefore covers both failure and a provider that
 * returned no cursor.
 */
package com.gallavio.contentprovider

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.gallavio.util.Logger

open class ContentProviderQuery(private val context: Context) {
    /**
     * Only uri is required, and each null field is left out of both renderings; the selection is a
     * supplier, so its string is built when a query runs.
     */
    data class QueryInfo(
            val uri: Uri,
            val projection: List<String>? = null,
            val selectionSupplier: (() -> String)? = null,
            val sortColumn: String? = null,
            val sortDirection: SortDirection? = null,
            val limit: Int? = null,
    ) {
        // Expects API 26 or newer
        fun toBundle() = Bundle().apply {
            // Null fields are skipped, so a QueryInfo holding only a uri yields an empty Bundle.
            limit?.let{ putInt(ContentResolver.QUERY_ARG_LIMIT, it) }
            sortColumn?.let{ putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(it)) }
            sortDirection?.let {
                // Every value other than ASCENDING maps to descending, which with this enum means
                // only DESCENDING.
                val qargSortDirection = when (it) {
                    SortDirection.ASCENDING -> ContentResolver.QUERY_SORT_DIRECTION_ASCENDING
                    else -> ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
                }
                putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, qargSortDirection)
            }
            // The selection goes in as raw SQL, and no selection args are added to the Bundle.
            selectionSupplier?.let { putString(ContentResolver.QUERY_ARG_SQL_SELECTION, it()) }
        }

        // Expects API level 25 or older
        fun buildSortAndLimit() = buildString {
            sortColumn?.let{ append(it) }
            sortDirection?.let{ append(if (it == SortDirection.ASCENDING) " ASC" else " DESC") }
            limit?.let {
                append(" LIMIT ").append(it)
            }
        }
    }

    enum class SortDirection { ASCENDING, DESCENDING }

    /**
     * The Bundle path passes a null cancellation signal; the legacy path passes null
     * selectionArgs.
     */
    fun query(queryInfo: QueryInfo): Cursor? =
            try {
                when {
                    // SDK 26 adds the ContentResolver.query overload with a Bundle on it
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> context.contentResolver.query(
                            queryInfo.uri,
                            queryInfo.projection?.toTypedArray(),
                            queryInfo.toBundle(),
                            null
                    )
                    else -> context.contentResolver.query(
                            queryInfo.uri,
                            queryInfo.projection?.toTypedArray(),
                            queryInfo.selectionSupplier?.invoke(),
                            null,
                            queryInfo.buildSortAndLimit()
                    )
                }
            } catch (t: Throwable) {
                // Catching Throwable also turns Errors into a logged null result.
                Logger.errorWithCause("ContentProviderQuery", { "Failed to query content provider" }, t)
                null
            }
}
