/*
 * Supplies the tagging consent timestamp to batch tagging. The stored value is used when present;
 * otherwise the consent for the SCENES feature is fetched from the server on the io scheduler and
 * then cached. A missing, non-positive or failed server answer is logged and reported as a
 * non-fatal ConsentDateError, and the Maybe completes empty, so callers get no date rather than an
 * error. reset deletes the cached value, so the next getDate asks the server again.
 */
package com.gallavio.tagging.batch

import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.util.NonFatalErrorReporter
import com.gallavio.util.Logger
import consent.ConsentSource
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import app.store.BaseStore

/**
 * Provides the date of the user's consent to tagging: read from the store, otherwise fetched from the
 * server for the SCENES user feature and cached
 */
class TaggingUserConsentDateRepository(
    private val userClient: ConsentSource,
    private val store: BaseStore,
    private val nonFatalError: NonFatalErrorReporter
) : BatchTaggingTimestamps {

    override fun getDate(): Maybe<Long> {
        // The server lookup is subscribed to only when the store read completes without a value.
        return store.getAsync(
            STORE_KEY_TAGGING_USER_CONSENT_DATE,
            Long::class.java
        ).map { cachedDate ->
            Logger.debugWith(TAG) { "Cached consent date: $cachedDate" }
            cachedDate
        }
            .switchIfEmpty(
                userClient.getConsent(UserFeature.SCENES.featureName)
                    .flatMapMaybe {
                        val date = it.date
                        when {
                            date == null -> {
                                val msg = "Consent date not found from server"
                                Logger.errorWith(TAG) { msg }
                                nonFatalError.recordException(ConsentDateError(msg))
                                Maybe.empty<Long>()
                            }
                            // Non-positive timestamps are rejected: for example, 0 yields an empty
                            // result, and nothing is cached.
                            !isPositiveDate(date) -> {
                                val msg = "Invalid consent date from server: $date"
                                Logger.errorWith(TAG) { msg }
                                nonFatalError.recordException(ConsentDateError(msg))
                                Maybe.empty<Long>()
                            }
                            else -> {
                                Logger.info(TAG) { "Found consent date from server: $date" }
                                Maybe.just(date)
                            }
                        }
                    }
                    .onErrorComplete { error ->
                        Logger.errorWithCause(TAG, { "Failed to retrieve consent date from server" }, error)
                        nonFatalError.recordException(
                            ConsentDateError(
                                msg = "Failed to retrieve consent date from server",
                                error = error
                            )
                        )
                        true
                    }
                    .doOnSuccess { timestamp ->
                        Logger.debugWith(TAG) { "Caching consent date" }
                        store.put(STORE_KEY_TAGGING_USER_CONSENT_DATE, timestamp)
                    }
                    .subscribeOn(Schedulers.io())
            )
    }

    override fun reset(): Completable =
        Completable.fromAction {
            Logger.info(TAG) { "Reset" }
            store.remove(STORE_KEY_TAGGING_USER_CONSENT_DATE)
        }

    companion object {
        private const val TAG = "TaggingUserConsentDateRepository"
        private const val STORE_KEY_TAGGING_USER_CONSENT_DATE = "STORE_KEY_TAGGING_USER_CONSENT_DATE"
    }

    private fun isPositiveDate(date: Long) = date > 0L

    /**
     * Carries a message and an optional cause for non-fatal reporting.
     */
    data class ConsentDateError(private val msg: String, private val error: Throwable? = null) : Exception(msg, error)
}
