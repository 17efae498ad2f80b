/*
 * Adds to MediaStoreItem the date used for newest-first ordering and a duration that image parsing
 * leaves null and video parsing fills.
 */
package com.gallavio.manualbackup.gallery

import android.net.Uri
import com.gallavio.manualbackup.ItemHash
import com.gallavio.manualbackup.MediaStoreItem

class GalleryMediaItem(
  baseUri: Uri,
  id: Long,
  name: String,
  size: Long,
  path: String,
  bucketId: Long,
  bucketName: String?,
  hash: ItemHash,
  val date: Long,
  val duration: Long? = null,
) : MediaStoreItem(baseUri, id, name, size, path, bucketId, bucketName, hash)
