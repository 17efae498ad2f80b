/*
 * Caches SystemInformation in memory and in a BaseStore, and refreshes it from
 * SystemInformationService when forced or when the stored timestamp is older than maxAge, which
 * defaults to 24 hours. get first decides whether to refresh, then either fetches and saves or
 * reads the cache. Any failure or empty read yields a default SystemInformation rather than an
 * error. saveInCache writes the value along with the current time, which requiresRefresh later
 * compares against.
 */
package app.sysinfo2

import androidx.core.util.Supplier
import app.store.BaseStore
import app.sysinfo.SystemInformationService
import java.util.Optional
import com.gallavio.systeminformation.model.SystemInformation
import com.gallavio.util.Logger
import com.gallavio.util.fromSupplier
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit

class CachedSystemInformationRepository @JvmOverloads constructor(
    private val store: BaseStore,
    private val systemInformationClient: SystemInformationService,
    private val maxAge: Long = DEFAULT_MAX_AGE,
    private val currentTimeProvider: Supplier<Long> = Supplier { System.currentTimeMillis() },
) : SystemInformationRepository {

    // In-memory copy, null until a value is read from the store or saved.
    private var cachedInfo: SystemInformation? = null

    override fun get(
        forceRefresh: Boolean,
        customServerUrl: String?,
    ): Single<SystemInformation> {
        // forceRefresh skips the age check entirely.
        return Single
            .just(forceRefresh)
            .flatMap { mustRefresh ->
                return@flatMap if (mustRefresh) {
                    Single.just(true)
                } else {
                    requiresRefresh()
                }
            }
            .flatMapMaybe { mustRefresh ->
                return@flatMapMaybe if (mustRefresh) {
                    // If the fetch fails, refresh completes empty, so the caller gets a default
                    // SystemInformation rather than the previously cached value.
                    Logger.info(TAG) { "Refreshing system information from remote" }
                    refresh(customServerUrl)
                } else {
                    readFromCache()
                }
            }
            .onErrorReturn { SystemInformation() }
            .defaultIfEmpty(SystemInformation())
    }

    override fun saveSystemInformation(systemInformation: SystemInformation) {
        saveInCache(systemInformation)
    }

    override fun findCached(): Optional<SystemInformation> {
        val info = cachedInfo

        return if (info == null) {
            // Only a present store value is copied into memory, so an absent value is looked up in
            // the store again on the next call.
            val stored = store.getOptional("system_information", SystemInformation::class.java)
            if (stored.isPresent()) {
                cachedInfo = stored.get()
                stored
            } else {
                Optional.empty()
            }
        } else {
            Optional.of(info)
        }
    }

    override fun getFromCache(): Single<SystemInformation> {
        return readFromCache()
            .onErrorReturn { SystemInformation() }
            .defaultIfEmpty(SystemInformation())
    }

    private fun refresh(customServerUrl: String?): Maybe<SystemInformation> {
        // Maybe.just(1) defers the fetch until subscription. Errors are swallowed into an empty
        // result, so only a successful value reaches saveInCache.
        return Maybe
            .just(1)
            .flatMap { systemInformationClient.fetchSystemInformation(customServerUrl).toMaybe() }
            .onErrorComplete()
            .map { info ->
                saveInCache(info)
                info
            }
    }

    private fun readFromCache(): Maybe<SystemInformation> {
        return if (cachedInfo == null) {
            store
                .getAsync("system_information", SystemInformation::class.java)
                .doOnSuccess { info -> cachedInfo = info }
        } else {
            fromSupplier { cachedInfo!! }
        }
    }

    private fun readLastUpdate(): Maybe<Long> {
        return store.getAsync("system_information_last_update", Long::class.javaPrimitiveType!!)
    }

    // Example: with maxAge 86,400,000 ms and lastUpdate 1,000, a refresh is due once the clock
    // exceeds 86,401,000. A missing timestamp always forces a refresh.
    private fun requiresRefresh(): Single<Boolean> {
        return readLastUpdate()
            .flatMap { lastUpdate ->
                Maybe.just(lastUpdate + maxAge < currentTimeProvider.get())
            }
            .defaultIfEmpty(true)
    }

    private fun saveInCache(systemInformation: SystemInformation) {
        Logger.debugWith(TAG) { "Refreshing cached system information" }
        cachedInfo = systemInformation
        store.put("system_information", systemInformation)
        // This save time is the value readLastUpdate returns for the age check.
        store.put("system_information_last_update", currentTimeProvider.get())
    }

    companion object {
        const val TAG = "SystemInformationRepository"

        private val DEFAULT_MAX_AGE = TimeUnit.HOURS.toMillis(24)
    }

}
