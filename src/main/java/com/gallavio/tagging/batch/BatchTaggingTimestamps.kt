/*
 * Exposes an optional Long through getDate and a resetting Completable.
 */
package com.gallavio.tagging.batch

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe

interface BatchTaggingTimestamps {
    fun getDate(): Maybe<Long>
    fun reset(): Completable
}
