/*
 * Serves the user's feature list from a key-value store cache and refreshes it from a remote
 * feature service. getFeatures emits the cached list at once and, if the stored timestamp is more
 * than a minute from now, follows it with a server fetch; with no cache it only fetches.
 * fetchFeaturesFromServer skips the call when cloud is not enabled or a credentials check is
 * pending, and logs and swallows errors. Each fetched list is written back to the store with the
 * current time. observeFeature and findFeature look up one feature by name in that list.
 */
package com.gallavio.dal.userfeature

import android.annotation.SuppressLint
import androidx.core.util.Supplier
import app.dialog.FeatureFlags
import app.dialog.PlatformLocator
import app.feature.FeatureRepository
import app.network.ProviderFactory
import app.store.BaseStore
import com.gallavio.client.controller.Controller
import com.gallavio.features.model.Feature
import com.gallavio.util.Logger
import features.FeatureSapiClient
import features.FeatureService
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.Serializable
import kotlin.math.abs
import java.util.Optional

/**
 * Repository for [UserFeature]
 *
 * @param featuresClient Client to call SAPI
 */
internal class UserFeatureRepository(
    private val featuresClient: FeatureService,
    private val networkStatus: FeatureFlags,
    private val isCredentialsCheckPending: Supplier<Boolean>,
    private val store: BaseStore
) : FeatureRepository {
 internal companion object AppFeatureRepositoryProvider {
    private const val TAG = "UserFeatureRepository"
    private const val KEY_FEATURE_LIST = "feature_list"
    private const val KEY_FEATURE_LIST_TIMESTAMP = "feature_list_timestamp"
    /**
     * The staleness threshold for isCacheStale.
     */
    private const val ONE_MINUTE_IN_MILLISECONDS = 60_000L

    /**
     * Get instance of [FeatureRepository]
     *
     * @return instance of [FeatureRepository]
     */
    @JvmStatic
    fun getInstance2(): FeatureRepository {
        val serviceCreator = ProviderFactory.getDefaultClientProvider()
        val featuresClient = FeatureSapiClient(serviceCreator)
        val networkStatus = PlatformLocator.createNetworkStatus()
        // A Supplier is read on each fetch, so a credentials check that ends later lets later
        // fetches reach the server.
        val credentialsCheckPendingProvider = Supplier {
            Controller.getInstance().configuration.isCredCheckPending()
        }
        val store = Controller.getInstance().plugin
        return UserFeatureRepository(
            featuresClient = featuresClient,
            networkStatus = networkStatus,
            isCredentialsCheckPending = credentialsCheckPendingProvider,
            store = store
        )
    }
}

    /**
     * Feature list model for [BaseStore]
     *
     * @param featureList List of user features
     */
    data class FeatureList(val featureList: List<Feature>): Serializable

    /**
     * Observes feature updates
     */
    override fun observeFeature(feature: UserFeature): Observable<Feature> {
        // Each list that lacks the feature emits nothing. A stale cached list followed by a server
        // list can therefore give two emissions.
        return getFeatures().flatMapMaybe { features ->
            features.findFeatureInList(feature)
        }
    }

    /**
     * Finds a feature in the internal feature storage
     */
    override fun findFeature(feature: UserFeature): Optional<Feature> {
        // Reads only the cache and never starts a fetch. The result is empty when nothing is
        // cached or no name matches.
        val features: Optional<List<Feature>> = getCachedFeatureList()
        if (features.isPresent()) {
            for (element in features.get()) {
                if (element.getName() == feature.featureName) {
                    return Optional.of<Feature>(element)
                }
            }
        }
        return Optional.empty()
    }

    /**
     * Refresh feature list
     *
     * @return Completable
     */
    override fun refresh(): Completable {
        // A skipped fetch completes. A failed fetch also completes, because
        // fetchFeaturesFromServer turns errors into an empty result.
        return Completable.fromMaybe(fetchFeaturesFromServer())
    }

    /**
     * Fetch features from server, skipped when not connected or
     * while a credentials check is pending.
     *
     * @return Maybe
     */
    @SuppressLint("CheckResult")
    private fun fetchFeaturesFromServer(): Maybe<List<Feature>> {
        // Deferring the checks into flatMap makes network and credential state be read at each
        // subscription, not when the Maybe is built.
        return Maybe.just(1)
            .flatMap { _ ->
                when {
                    !networkStatus.isCloudEnabled -> {
                        Logger.debugWith(TAG) { "not connected" }
                        Maybe.empty()
                    }
                    isCredentialsCheckPending.get() -> {
                        Logger.debugWith(TAG) { "not logged in" }
                        Maybe.empty()
                    }
                    else -> featuresClient.getUserFeatures().toMaybe()
                }
            }.doOnError { throwable ->
                Logger.errorWithCause(TAG, { "Failed to refresh features" }, throwable)
                return@doOnError
            }
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .map { featureList ->
                cacheFeatureList(FeatureList(featureList))
                // Caching happens here, and only when a list arrives. Skipped or failed fetches
                // leave both the stored list and its timestamp unchanged.
                featureList
            }
    }

    /**
     * Get feature list and listen for updates.
     *
     * @return Observable, in case of error empty Observable
     */
    override fun getFeatures(): Observable<List<Feature>> {
        val features = readCachedFeatureList()

        return if (features.isPresent()) {
            when {
                // For example, with a stored timestamp of 100_000 and a clock of 170_000, the
                // difference is 70_000, which exceeds 60_000. The cached list is emitted first and
                // the fetched list after it.
                isCacheStale() -> {
                    Observable.just(features.get().featureList)
                        .concatWith(fetchFeaturesFromServer().toObservable())
                }
                else -> Observable.just(features.get().featureList)
            }
        } else {
            // With no cache, this emits nothing if the fetch is skipped or fails.
            fetchFeaturesFromServer().toObservable()
        }
    }

    private fun List<Feature>.findFeatureInList(
        feature: UserFeature
    ): Maybe<Feature> {
        // firstElement gives an empty Maybe when no element's name matches.
        return Observable.fromIterable(this)
            .filter { f -> f.getName() == feature.featureName }
            .firstElement()
    }

    private fun readCachedFeatureList(): Optional<FeatureList> {
        return store.getOptional(KEY_FEATURE_LIST, FeatureList::class.java)
    }

    private fun cacheFeatureList(featureList: FeatureList) {
        store.put(KEY_FEATURE_LIST, featureList)
        // This uses the same System.currentTimeMillis clock that isCacheStale compares against.
        store.put(KEY_FEATURE_LIST_TIMESTAMP, System.currentTimeMillis())
    }

    private fun isCacheStale(): Boolean {
        val cachedFeatureListTimestamp = store.getOrDefault(
            KEY_FEATURE_LIST_TIMESTAMP,
            Long::class.java,
            0L
        )
        // Because of abs, a timestamp more than a minute in the future also counts as stale. A
        // missing timestamp defaults to 0, so the cache is stale.
        return abs(System.currentTimeMillis() - cachedFeatureListTimestamp) > ONE_MINUTE_IN_MILLISECONDS
    }

    /**
     * This unwraps the stored FeatureList for findFeature, keeping an absent cache as
     * Optional.empty.
     */
    fun getCachedFeatureList(): Optional<List<Feature>> {
        val cachedFeatureList = readCachedFeatureList()
        return if (cachedFeatureList.isPresent()) Optional.of(cachedFeatureList.get().featureList) else Optional.empty()
    }

}
