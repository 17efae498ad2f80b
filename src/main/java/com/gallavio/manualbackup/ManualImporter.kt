/*
 * Contract for starting an import of chosen media items, optionally forced.
 */
package com.gallavio.manualbackup

interface ManualImporter {
    fun importItems(items: List<MediaStoreItem>, forced: Boolean)
}
