package com.gallavio.client.controller

import app.store.BaseStore
import java.util.concurrent.TimeUnit

/**
 * A repository that caches root detection results to avoid performing the check multiple times.
 * The cached result is valid for a given duration (1 day by default).
 *
 * @property internalRootDetectionRepository The actual root detection repository to delegate to on cache miss.
 * @property durationMillis The duration in milliseconds for which the cache remains valid.
 * @property store The storage used to persist the result.
 */
class CachedRootDetectionRepository(
    private val internalRootDetectionRepository: RootDetectionRepository,
    private val durationMillis: Long = DEFAULT_DURATION_MILLIS,
    private val store: BaseStore = Controller.getInstance().plugin
) : RootDetectionRepository {

    companion object {
        private const val KEY_TIMESTAMP = "STORE_KEY_LAST_ROOT_CHECK_TIMESTAMP"
        private const val KEY_RESULT = "STORE_KEY_LAST_ROOT_CHECK_RESULT"

        private val DEFAULT_DURATION_MILLIS = TimeUnit.DAYS.toMillis(1)
    }

    /**
     * An absent stored result reads as false, meaning not rooted.
     */
    private fun readCachedResult() = store.getOrDefault(KEY_RESULT, Boolean::class.java, false)
    /**
     * -1 marks that no check has been stored yet; isCacheExpired treats it as expired.
     */
    private fun readLastCheckTimestamp() = store.getOrDefault(KEY_TIMESTAMP, Long::class.java, -1L)

    private fun detectRoot() = internalRootDetectionRepository.isRooted()
    private fun currentTimeMillis() = System.currentTimeMillis()

    /**
     * The timestamp is written only after the result, so a stored timestamp always follows a
     * stored result.
     */
    private fun checkAndCache(): Boolean {
        val result = detectRoot()
        storeResult(result)
        storeTimestamp(currentTimeMillis())
        return result
    }

    private fun storeResult(result: Boolean) = store.put(KEY_RESULT, result)
    private fun storeTimestamp(timestamp: Long) = store.put(KEY_TIMESTAMP, timestamp)

    // Determine if the cache is expired (first user launch or cache duration elapsed)
    private fun isCacheExpired(): Boolean {
        val lastTimestamp = readLastCheckTimestamp()
        // With the default duration of 86,400,000 ms, a check at time t is reused until
        // t+86,400,000 and redone from t+86,400,001. A clock set backwards gives a negative
        // difference and keeps the cache.
        return lastTimestamp == -1L || (currentTimeMillis() - lastTimestamp) > durationMillis
    }

    // Get the final result
    override fun isRooted(): Boolean =
        if (isCacheExpired()) checkAndCache() else readCachedResult()
}
