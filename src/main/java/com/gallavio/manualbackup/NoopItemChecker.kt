/*
 * Checker that never reports a bandwidth limit and answers false at once for any items.
 */
package com.gallavio.manualbackup

import io.reactivex.rxjava3.core.Single

class NoopItemChecker : ItemChecker {
    override fun isBandwidthLimited(items: List<MediaStoreItem>): Single<Boolean> {
        return Single.just(false)
    }
}
