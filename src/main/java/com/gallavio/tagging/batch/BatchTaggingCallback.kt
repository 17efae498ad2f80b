/*
 * Receives batch tagging events: start, failure, enabled-state changes and pending counts.
 */
package com.gallavio.tagging.batch

interface BatchTaggingCallback {
    fun onStart()
    fun onFailure(error: Throwable)
    fun onTaggingEnabledChanged(syveBexEnabled: Boolean)
    fun onPendingItemsCount(pendingItemsCount: Int)
}
