package com.gallavio.bandwidthsaver

import io.reactivex.rxjava3.core.Single

/**
 * Decides asynchronously whether transferring items up to a given size may go ahead.
 */
interface BandwidthSaver {

    fun isTransferAllowed(maxTransferredItemSize: Long): Single<Boolean>

}
