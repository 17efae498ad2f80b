package com.gallavio.manualbackup

/**
 * Judges one item at a time, with no view of other items.
 */
interface MediaStoreItemFilter {
    fun matches(item: MediaStoreItem): Boolean
}
