/*
 * Lists gallery images and videos from MediaStore that the filter supports and that are not yet in
 * the cloud store, newest first, and groups them into buckets. Each query class supplies a content
 * URI, a projection and a row parser, and queryItems runs them through ContentProviderQuery.
 * Results are cached in lazy properties on first access, so they reflect MediaStore and the cloud
 * set at that moment. isPermissionGranted queries MediaStore again on each call but reuses the
 * cached cloud set.
 */
package com.gallavio.manualbackup.gallery

import android.database.Cursor
import android.net.Uri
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

class GalleryMediaStoreProvider(
  private val contentProviderQuery: ContentProviderQuery,
  private val cloudItemsProvider: CloudItemStore,
  private val itemSupportedFilter: MediaStoreItemFilter,
) : MediaStoreRepository {
  /**
   * Both parsers are queried and their results merged. Their order does not matter, because the
   * merged list is sorted by date later.
   */
  private val queryFactories: Set<MediaStoreItemParser<GalleryMediaItem>> = setOf(
    ImageMediaQuery(),
    VideoMediaQuery(),
  )

  /**
   * Rows for which safeParse gives null are dropped. A null cursor gives an empty set. The return
   * inside use leaves queryItems directly once the cursor is closed.
   */
  private fun queryItems(itemsFactory: MediaStoreItemParser<GalleryMediaItem>): Set<GalleryMediaItem> {
    val query = ContentProviderQuery.QueryInfo(itemsFactory.uri, itemsFactory.projection)

    return contentProviderQuery.query(query)?.use { cursor ->
      return HashSet<GalleryMediaItem>().apply {
        if (cursor.moveToFirst()) {
          // A do-while after moveToFirst is needed so the first row is parsed before the cursor
          // advances.
          do itemsFactory.safeParse(cursor)?.let { add(it) } while (cursor.moveToNext())
        }
      }
    } ?: hashSetOf()
  }

  /**
   * True when at least one supported item is missing from the cloud set. The cast widens each item
   * to HashedItem so it can be tested against the CloudItem set.
   */
  override fun isPermissionGranted() = queryFactories.flatMap { queryItems(it) }
      .filter { itemSupportedFilter.matches(it) }
      .any { (it as HashedItem) !in cloudItems }

  // region CloudItems
  private val cloudItems: Set<CloudItem> by lazy {
    // Fetched once, on first use by either isPermissionGranted or unprotectedItems.
    cloudItemsProvider.get()
  }
  // endregion

  // region AllItems
  private val allSupportedItems by lazy {
    queryFactories.flatMap { queryItems(it) }
      .filter { itemSupportedFilter.matches(it) }
  }

  private val unprotectedItems by lazy {
    // An item counts as unprotected when it is supported and its hash is not found among the cloud
    // items.
    allSupportedItems.filterNot { (it as HashedItem) in cloudItems }
  }

  private val unprotectedOrderedItems by lazy {
    // Comparing rhs to lhs sorts descending. Dates 100 and 300 come out as 300 then 100, and ties
    // keep their query order.
    unprotectedItems.sortedWith { lhs, rhs -> rhs.date.compareTo(lhs.date) }
  }

  override fun isEmpty(): Boolean = true

  override fun getAllItems(): List<GalleryMediaItem> = unprotectedOrderedItems
  // endregion

  // region Buckets
  private val allBuckets: List<MediaStoreBucket> by lazy {
    // The input is newest first and groupBy keeps first-seen order, so each bucket's first item is
    // its newest and its cover. For example, A(bucket 5, date 300), B(7, 200) and C(5, 100) give
    // bucket 5 with cover A and count 2, then bucket 7 with cover B and count 1. A null bucket
    // name becomes "".
    unprotectedOrderedItems.map { mediaItem ->
      MediaStoreBucket(
        id = mediaItem.bucketId,
        name = mediaItem.bucketName ?: "",
        coverUri = Uri.withAppendedPath(mediaItem.baseUri, mediaItem.id.toString()),
      )
    }
      .groupBy { it.id }
      .values
      .map { bucketsById -> bucketsById.first().let {
        it.copy(count = bucketsById.size)
      }}
  }

  /**
   * Filters the cached ordered list, so items keep their newest-first order.
   */
  override fun getItemsInBucket(bucket: MediaStoreBucket) = getAllItems().filter { it.bucketId == bucket.id }

  override fun getBuckets(): List<MediaStoreBucket> = allBuckets
  // endregion

  /**
   * Query used to obtain images metadata
   */
  private class ImageMediaQuery : MediaStoreItemParser<GalleryMediaItem>(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
    /**
     * The parser reads these columns by position, so this order must match its indexes.
     */
    override val projection: List<String> = listOf(
      MediaStore.Images.Media._ID,
      MediaStore.Images.Media.BUCKET_ID,
      MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
      MediaStore.Images.Media.DISPLAY_NAME,
      MediaStore.Images.Media.SIZE,
      MediaStore.Images.Media.DATE_MODIFIED,
      MediaStore.Images.Media.DATA,
    )

    override fun parse(cursor: Cursor): GalleryMediaItem {
      //_id, bucket_id, bucket_display_name, _display_name, _size, date_modified, _data
      val id = cursor.getLong(0)
      val bucketId = cursor.getLongOrDefault(1, 0L)
      val bucketName = cursor.getStringOrDefault(2, "")
      // The hash uses the same name and size that the fields below read, which matches how cloud
      // items are hashed.
      val hash = ItemHash.of(name = cursor.getStringOrDefault(3, ""), size = cursor.getLongOrDefault(4, 0L))
      val displayName = cursor.getStringOrDefault(3, "")
      val size = cursor.getLongOrDefault(4, 0L)
      // MediaStore keeps DATE_MODIFIED in seconds since the epoch.
      val dateModified = cursor.getLongOrDefault(5, 0L)
      val path = cursor.getStringOrDefault(6, "")
      return GalleryMediaItem(
        baseUri = uri,
        id = id,
        name = displayName,
        size = size,
        path = path,
        bucketId = bucketId,
        bucketName = bucketName,
        hash = hash,
        date = dateModified,
      )
    }
  }

  /**
   * Query used to obtain videos metadata
   */
  private class VideoMediaQuery : MediaStoreItemParser<GalleryMediaItem>(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
    /**
     * Same layout as the image projection, plus DURATION at index 7.
     */
    override val projection: List<String> = listOf(
      MediaStore.Video.Media._ID,
      MediaStore.Video.Media.BUCKET_ID,
      MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
      MediaStore.Video.Media.DISPLAY_NAME,
      MediaStore.Video.Media.SIZE,
      MediaStore.Video.Media.DATE_MODIFIED,
      MediaStore.Video.Media.DATA,
      MediaStore.Video.Media.DURATION,
    )

    override fun parse(cursor: Cursor): GalleryMediaItem {
      //_id, bucket_id, bucket_display_name, _display_name, _size, date_modified, _data, duration
      val id = cursor.getLong(0)
      val bucketId = cursor.getLongOrDefault(1, 0L)
      val bucketName = cursor.getStringOrDefault(2, "")
      val hash = ItemHash.of(name = cursor.getStringOrDefault(3, ""), size = cursor.getLongOrDefault(4, 0L))
      val displayName = cursor.getStringOrDefault(3, "")
      val size = cursor.getLongOrDefault(4, 0L)
      val dateModified = cursor.getLongOrDefault(5, 0L)
      val path = cursor.getStringOrDefault(6, "")
      // This read is stored as the item's duration, so a video item passes its value instead of
      // leaving the field null as images do.
      val duration = cursor.getLongOrDefault(7, 0L)
      return GalleryMediaItem(
        baseUri = uri,
        id = id,
        name = displayName,
        size = size,
        path = path,
        bucketId = bucketId,
        bucketName = bucketName,
        hash = hash,
        date = dateModified,
        duration = duration,
      )
    }
  }
}
