/*
 * Contract for deciding asynchronously whether bandwidth limits apply to given items.
 */
package com.gallavio.manualbackup

import io.reactivex.rxjava3.core.Single

interface ItemChecker {
    fun isBandwidthLimited(items: List<MediaStoreItem>): Single<Boolean>
}
