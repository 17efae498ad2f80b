package com.gallavio.contentprovider.media

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.Uri
import com.gallavio.contentprovider.ContentProviderQuery
import com.gallavio.util.StringUtil

/**
 * An implementation of [ContentProviderQuery] to perform generic queries on Content Providers
 * related to Media. It supports (generic) 'sort by' and 'limit' clauses and allows to
 * query objects by bucket ids or by bucket names. In case the user does not need any of those
 * clauses, then the 'query' generic method can be used.
 */
class MediaContentProviderQuery(context: Context) : ContentProviderQuery(context) {

    /**
     * A null list adds no selection; ids [3, 7] give "bucket_id IN (3,7)". Ids are Ints, so they
     * are joined unquoted.
     */
    fun queryByBucketIds(
        uri: Uri,
        projection: Array<String>?,
        sortBy: String?,
        sortDirection: SortDirection?,
        queryLimit: Int?,
        bucketIds: List<Int>?,
    ): Cursor? = query(
        ContentProviderQuery.QueryInfo(
            uri,
            projection?.toList(),
            bucketIds?.let { composeSelectionForBucketIds(it) },
            sortBy,
            sortDirection,
            queryLimit,
        )
    )

    /**
     * A null list adds no selection. Otherwise each name is quoted before joining, unlike the
     * numeric ids.
     */
    fun queryByBucketNames(
        uri: Uri,
        projection: Array<String>?,
        sortBy: String?,
        sortDirection: SortDirection?,
        queryLimit: Int?,
        bucketNames: List<String>?,
    ): Cursor? = query(
        ContentProviderQuery.QueryInfo(
            uri,
            projection?.toList(),
            bucketNames?.let { composeSelectionForBucketNames(it) },
            sortBy,
            sortDirection,
            queryLimit,
        )
    )

    // The selection is composed lazily, when the query is run
    private fun composeSelectionForBucketIds(bucketIds: List<Int>): () -> String = {
        val escapedIds = bucketIds.map { it.toString() }
        "$BUCKET_ID IN (${StringUtil.join(escapedIds, ",")})"
    }

    /**
     * sqlEscapeString wraps each name in single quotes and doubles any inner quote, so ["a",
     * "b's"] gives "bucket_display_name IN ('a','b''s')".
     */
    private fun composeSelectionForBucketNames(bucketNames: List<String>): () -> String = {
        val escapedBucketNames = bucketNames.map { DatabaseUtils.sqlEscapeString(it) }
        "$BUCKET_DISPLAY_NAME IN (${StringUtil.join(escapedBucketNames, ",")})"
    }

    companion object {
        private const val BUCKET_ID = "bucket_id"
        private const val BUCKET_DISPLAY_NAME = "bucket_display_name"
    }
}
