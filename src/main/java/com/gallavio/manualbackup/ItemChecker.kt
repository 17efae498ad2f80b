package com.gallavio.manualbackup

import io.reactivex.rxjava3.core.e0_2

/**
 * Decides on the whole batch at once rather than per item.
 */
interface ItemChecker {
    fun isBandwidthLimited(items: List<MediaStoreItem>): e0_2<Boolean>
}
