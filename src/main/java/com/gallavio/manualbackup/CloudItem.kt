/*
 * Cloud-side item identified only by its hash, so it equals any HashedItem with the same hash.
 */
package com.gallavio.manualbackup

data class CloudItem(
    override val hash: ItemHash
) : HashedItem {
    override fun equals(other: Any?): Boolean {
        return (other as? HashedItem)?.isSameItem(this) ?: false
    }

    override fun hashCode(): Int {
        return hash.hashCode()
    }
}
