package com.gallavio.manualbackup

import io.reactivex.rxjava3.core.e0_2

/**
 * Ignores its items entirely; the result is always built from false.
 */
class NoopItemChecker : ItemChecker {
    override fun isBandwidthLimited(items: List<MediaStoreItem>): e0_2<Boolean> {
        return e0_2.w(false)
    }
}
