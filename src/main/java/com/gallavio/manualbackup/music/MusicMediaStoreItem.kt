/*
 * Media store entry for an audio track that adds title, artist and album to the common fields it
 * passes to its base item.
 */
package com.gallavio.manualbackup.music

import android.net.Uri
import com.gallavio.manualbackup.ItemHash
import com.gallavio.manualbackup.MediaStoreItem

class MusicMediaStoreItem(
    baseUri: Uri,
    id: Long,
    name: String,
    size: Long,
    path: String,
    bucketId: Long,
    bucketName: String?,
    hash: ItemHash,
    val title: String?,
    val artist: String?,
    val album: String?,
) : MediaStoreItem(baseUri, id, name, size, path, bucketId, bucketName, hash)
