/*
 * Answers whether the terms and conditions are accepted, using a status cached in the store and
 * the remote client as the source. isAccepted reads the cached AcceptanceStatus under one key and
 * returns its flag, starting a background refresh when the status is stale. Only when no status is
 * stored does it wait for the client. updateAccepted and acceptTermsAndConditions write each
 * server answer back with the current time.
 */
package com.gallavio.termsandcondition.repository

import client.TermsAndConditionsClient
import com.gallavio.util.RxUtils
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import app.store.BaseStore
import terms.TermsRepository
import java.io.Serializable

class CachedTermsAndConditionsRepository(
    private val termsAndConditionsClient: TermsAndConditionsClient,
    private val store: BaseStore
) : TermsRepository {

    private companion object {
        private const val termsAcceptStoreKey = "terms_and_condition_acceptance_status"
        /**
         * 24 * 3600 * 1000 = 86,400,000 ms, so a cached status stays fresh for one day.
         */
        private const val statusCacheExpiration = 24 * 3600 * 1000L
    }

    data class AcceptanceStatus(val accepted: Boolean, val date: Long) : Serializable

    private val AcceptanceStatus.isExpired: Boolean
        get() = (Math.abs(date - System.currentTimeMillis())) > statusCacheExpiration

    override fun isAccepted(): Single<Boolean> {
        // An expired cached status is still returned, while a fresh one is fetched in background
        return loadStatus()
            .doOnSuccess { s -> if (s.isExpired) updateAccepted().subscribeOn(Schedulers.io()).subscribe(RxUtils.nothingConsumer(), RxUtils.logError) }
            .map { c-> c.accepted }
            .switchIfEmpty(updateAccepted())
    }

    /**
     * saveStatus runs after the value reaches the subscriber, and only on success, so a failed
     * call leaves the stored status unchanged.
     */
    fun updateAccepted(): Single<Boolean> = termsAndConditionsClient.isTermsAndConditionsAccepted()
        .subscribeOn(Schedulers.io())
        .doAfterSuccess {
            saveStatus(it)
        }

    override fun acceptTermsAndConditions(): Completable = termsAndConditionsClient.acceptTermsAndConditions()
        .andThen(updateAccepted().ignoreElement())

    override fun reset() {
        // Date 0 is far more than a day from now, so the next isAccepted returns false and also
        // starts a refresh.
        store.put(termsAcceptStoreKey, AcceptanceStatus(false, 0L))
    }

    private fun loadStatus(): Maybe<AcceptanceStatus> {
        return store.getAsync(termsAcceptStoreKey, AcceptanceStatus::class.java)
    }

    private fun saveStatus(isAccepted: Boolean) {
        store.put(termsAcceptStoreKey, AcceptanceStatus(isAccepted, System.currentTimeMillis()))
    }
}
