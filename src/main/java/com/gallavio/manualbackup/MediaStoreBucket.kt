/*
 * Media store folder whose equality and hash use only id, so two buckets with the same id match
 * whatever their name, count or cover.
 */
package com.gallavio.manualbackup

import android.net.Uri

data class MediaStoreBucket(
    val id: Long,
    val name: String,
    var count: Int = 0,
    val coverUri: Uri? = null
) {
    override fun equals(other: Any?): Boolean {
        return (other as? MediaStoreBucket)?.id == this.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
