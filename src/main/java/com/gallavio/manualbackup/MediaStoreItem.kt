/*
 * Media store entry whose identity comes only from its hash, so it equals any HashedItem with the
 * same hash, CloudItem included.
 */
package com.gallavio.manualbackup

import android.net.Uri

open class MediaStoreItem(
    val baseUri: Uri,
    val id: Long,
    val name: String,
    val size: Long,
    val path: String,
    val bucketId: Long,
    val bucketName: String?,
    override val hash: ItemHash
) : HashedItem {

    /**
     * Built once on first use by appending the id to baseUri, so id 42 gives baseUri/42.
     */
    val uri: Uri by lazy {
        Uri.withAppendedPath(baseUri, id.toString())
    }

    override fun equals(other: Any?): Boolean {
        return (other as? HashedItem)?.isSameItem(this) ?: false
    }

    override fun hashCode(): Int {
        return hash.hashCode()
    }
}
