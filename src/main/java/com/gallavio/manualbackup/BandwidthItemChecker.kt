/*
 * Asks the bandwidth saver whether a transfer the size of the largest given item is allowed.
 */
package com.gallavio.manualbackup

import io.reactivex.rxjava3.core.Single

import com.gallavio.bandwidthsaver.BandwidthSaver

class BandwidthItemChecker(private val bandwidthSaver: BandwidthSaver) : ItemChecker {

    override fun isBandwidthLimited(items: List<MediaStoreItem>): Single<Boolean> {
        // Sizes [3, 8] check 8, and an empty list checks 0.
        val fileSize = items.map { it.size }.maxOrNull() ?: 0L
        return bandwidthSaver.isTransferAllowed(fileSize)
    }
}
