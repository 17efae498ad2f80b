/*
 * Turns an attempt count into a Completable that schedules a retry.
 */
package com.gallavio.tagging.batch

import io.reactivex.rxjava3.core.Completable

interface TaggingRetryPolicy {
    fun scheduleRetry(attemptCount: Int): Completable
}
