/*
 * Loads audio tracks from the external media store and keeps those the cloud store does not
 * already hold, sorted by title. Each parser in factories is queried, its rows are parsed into
 * items, items that fail the supported filter are dropped, and then cloud items are removed. The
 * lazy chain runs on the first getAllItems call and stays cached for the life of this instance.
 * Bucket queries return nothing because tracks carry no bucket.
 */
package com.gallavio.manualbackup.music

import android.database.Cursor
import android.provider.MediaStore
import com.gallavio.contentprovider.ContentProviderQuery
import com.gallavio.manualbackup.CloudItem
import com.gallavio.manualbackup.CloudItemStore
import com.gallavio.manualbackup.HashedItem
import com.gallavio.manualbackup.ItemHash
import com.gallavio.manualbackup.MediaStoreBucket
import com.gallavio.manualbackup.MediaStoreItemFilter
import com.gallavio.manualbackup.MediaStoreItemParser
import com.gallavio.manualbackup.MediaStoreRepository

class MusicMediaStoreProvider(
    private val contentProviderQuery: ContentProviderQuery,
    private val cloudItemsProvider: CloudItemStore,
    private val itemSupportedFilter: MediaStoreItemFilter,
) : MediaStoreRepository {

    private val factories: Set<MediaStoreItemParser<MusicMediaStoreItem>> = setOf(AudioItemFactory())

    private val unprotectedOrderedItems: List<MusicMediaStoreItem> by lazy {
        // Sorting happens here because queryItems returns hash sets, which keep no row order.
        unprotectedItems.sortedBy { it.title }
    }

    private val unprotectedItems: List<MusicMediaStoreItem> by lazy {
        allSupportedItems.filter { !cloudItems.contains(it as HashedItem) }
    }

    private val allSupportedItems: List<MusicMediaStoreItem> by lazy {
        factories
            .flatMap { queryItems(it) }
            .filter { itemSupportedFilter.matches(it) }
    }

    private val cloudItems: Set<CloudItem> by lazy {
        // Read once from the store, then reused by both the cached list and isPermissionGranted.
        cloudItemsProvider.get() as HashSet<CloudItem>
    }

    private fun queryItems(itemsFactory: MediaStoreItemParser<MusicMediaStoreItem>): Set<MusicMediaStoreItem> {
        val info = ContentProviderQuery.QueryInfo(itemsFactory.uri, itemsFactory.projection)
        val cursor = contentProviderQuery.query(info)
        // use closes the cursor on every exit path, and a null cursor skips the block so the
        // method yields an empty set.
        cursor?.use {
            val results = HashSet<MusicMediaStoreItem>()
            // A cursor with no rows leaves the block and falls through to the empty set below.
            if (!it.moveToFirst()) return@use
            do {
                val item = itemsFactory.safeParse(it)
                // Rows for which safeParse returns null are skipped.
                if (item != null) results.add(item)
            } while (it.moveToNext())
            return results
        }
        return HashSet()
    }

    // True when at least one supported item is not yet among the cloud items.
    override fun isPermissionGranted(): Boolean {
        // Queries the provider again instead of using the cached lists, so new media rows are seen
        // here.
        val allItems = factories
            .flatMap { queryItems(it) }
            .filter { itemSupportedFilter.matches(it) }
            .any { !cloudItems.contains(it as HashedItem) }
        return allItems
    }

    override fun getAllItems(): List<MusicMediaStoreItem> {
        return unprotectedOrderedItems
    }

    override fun getItemsInBucket(bucket: MediaStoreBucket): List<MusicMediaStoreItem> {
        return emptyList()
    }

    override fun isEmpty(): Boolean {
        return false
    }

    override fun getBuckets(): List<MediaStoreBucket> {
        return emptyList()
    }

    private class AudioItemFactory : MediaStoreItemParser<MusicMediaStoreItem>(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) {

        override val projection: List<String>
            get() = listOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
            )

        override fun parse(cursor: Cursor): MusicMediaStoreItem {
            // Column indexes follow the projection order, so reordering the projection list means
            // changing these indexes too.
            val id = cursor.getLong(0)
            val name = cursor.getStringOrDefault(1, "")
            val size = cursor.getLongOrDefault(2, 0)
            val path = cursor.getStringOrDefault(3, "")
            val title = cursor.getStringOrDefault(4, "")
            val artist = cursor.getStringOrDefault(5, "")
            val album = cursor.getStringOrDefault(6, "")

            return MusicMediaStoreItem(
                baseUri = uri,
                id = id,
                name = name,
                size = size,
                path = path,
                bucketId = 0,
                bucketName = null,
                hash = ItemHash.of(name, size),
                album = album,
                artist = artist,
                title = title,
            )
        }
    }
}
