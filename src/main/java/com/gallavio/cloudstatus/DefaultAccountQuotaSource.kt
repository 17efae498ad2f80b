/*
 * Fetches account quota from AccountQuotaHandler, but only when the throttled pending-upload count
 * stream reports it is not increasing.
 */
package com.gallavio.cloudstatus

import app.account.AccountQuotaHandler

import com.gallavio.media.model.AccountQuota
import com.gallavio.transfer.upload.PendingUploadRepository
import com.gallavio.util.isIncreasing

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

import java.util.concurrent.TimeUnit

/**
 * silentIntervalMillis is the throttleLast window: with 10000, only the latest signal in each 10 s
 * window is acted on.
 */
class DefaultAccountQuotaSource(
    private val pendingUploadRepository: PendingUploadRepository,
    private val accountQuotaHandler: AccountQuotaHandler,
    private val silentIntervalMillis: Long = 10000
) : AccountQuotaSource {

    // Emits the quota only while pending uploads are not increasing
    override fun getAccountQuota(): Observable<AccountQuota> =
        pendingUploadRepository
            .count
            .isIncreasing()
            .throttleLast(silentIntervalMillis, TimeUnit.MILLISECONDS)
            .startWithItem(false)
            .flatMapMaybe { isIncreasing ->
                if (!isIncreasing)
                    // The seeded false triggers one fetch at subscription; a true signal emits
                    // nothing.
                    accountQuotaHandler.observeQuota().toMaybe()
                else
                    Maybe.empty()
            }
}
