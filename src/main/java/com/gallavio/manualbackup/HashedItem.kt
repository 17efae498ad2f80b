/*
 * Shared identity rule: two items are the same when their hashes are equal.
 */
package com.gallavio.manualbackup

interface HashedItem {
    val hash: ItemHash

    fun isSameItem(item: HashedItem): Boolean {
        return item.hash == hash
    }
}
