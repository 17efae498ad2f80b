package com.gallavio.tagging.batch

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.l_2

/**
 * Source of the last tagging timestamp, with its own reset.
 */
interface BatchTaggingTimestamps {
    fun getLastTaggingTimestamp(): l_2<Long>
    fun reset(): Completable
}
