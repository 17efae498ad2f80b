/*
 * Loads marketing packages as JSON and parses them into MarketingPackages. getPackages reads only
 * the JSON saved earlier in the store. updateFromRemote downloads the JSON from url, saves the raw
 * body under STORE_KEY and parses it, so it feeds later getPackages calls. Both return an empty
 * package list when nothing is found, the JSON parses to null, or the download fails.
 */
package app.marketing

import app.store.StoreWrapper
import com.gallavio.json.JsonParserImpl
import com.gallavio.marketingpackage.model.MarketingPackages
import com.gallavio.util.Logger
import com.gallavio.util.RxUtils
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MarketingPackageRepository(
    private val store: StoreWrapper,
    private val httpClient: OkHttpClient,
    private val url: String,
) {

    fun getPackages(): Single<MarketingPackages> {
        return readCachedJson()
            .flatMap { jsonString -> RxUtils.nullableToMaybe(parsePackages(jsonString)) }
            .defaultIfEmpty(MarketingPackages(listOf()))
    }

    fun updateFromRemote(): Single<MarketingPackages> {
        return retrieveJson()
            .flatMap { jsonString -> RxUtils.nullableToMaybe(parsePackages(jsonString)) }
            .defaultIfEmpty(MarketingPackages(listOf()))
    }

    private fun retrieveJson(): Maybe<String> {
        // An empty url turns off remote loading, and the caller then gets the empty package list.
        return if (url.isEmpty()) {
            Logger.info(TAG) { "Custom photo editor packages url is empty" }
            Maybe.empty()
        } else {
            retrievePackages()
        }
    }

    private fun retrievePackages(): Maybe<String> {
        // The request runs on subscription. Non-success responses are closed in the filter because
        // they never reach body.string(), and they end the chain empty, as does a missing body.
        // Only a body that was read is stored, and onErrorComplete turns request or read errors
        // into an empty result.
        return Maybe
            .fromCallable { executeRequest() }
            .filter { response -> response.isSuccessful.also { ok -> if (!ok) response.close() } }
            .flatMap { response -> RxUtils.nullableToMaybe(response.body) }
            .map { body -> body.string() }
            .doOnSuccess { storePackagesJson(it) }
            .onErrorComplete()
    }

    private fun executeRequest(): Response {
        // The call runs synchronously through the Firebase Performance wrapper, and the no-cache
        // header requires caches to revalidate so a fresh copy is returned.
        return FirebasePerfOkHttpClient.execute(
            httpClient.newCall(
                Request.Builder()
                    .url(url)
                    .addHeader("Cache-Control", "no-cache")
                    .build()
            )
        )
    }

    private fun readCachedJson(): Maybe<String> {
        return store.store.getAsync(STORE_KEY, String::class.java)
    }

    private fun storePackagesJson(it: String) {
        store.put(STORE_KEY, it)
    }

    private fun parsePackages(json: String): MarketingPackages? {
        return JsonParserImpl
            .create()
            .fromJson(
                json,
                MarketingPackages::class.java
            )
    }

    companion object {
        private const val STORE_KEY = "MarketingPackageRepository_STORE_KEY1"
        private const val TAG = "MarketingPackageRepository"
    }
}
