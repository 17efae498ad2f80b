/*
 * Checks whether a URL answers by pinging it up to five times, one second apart. Each attempt uses
 * a fresh client with a three-second timeout, and the check emits true as soon as any attempt
 * succeeds.
 */
package app.network2

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Predicate
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

open class ReachabilityChecker {
    private val maxAttempts: Long = 5L
    private val intervalMillis = 1_000L
    private val timeoutMillis = 3_000L

    /**
     * Any HTTP response, even one with an error status, counts as reachable, because only a thrown
     * exception yields false. The response is closed at once.
     */
    private fun pingUrl(urlString: String): Boolean = try {
        val client = OkHttpClient.Builder()
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .build()

        val request = Request.Builder()
            .url(urlString)
            .build()

        FirebasePerfOkHttpClient.execute(client.newCall(request)).close()
        true
    } catch (e: Throwable) {
        // Any failure, including a timeout, counts as unreachable.
        false
    }

    /**
     * first(false) takes the first true and stops further attempts. If all five attempts fail, the
     * Single emits false.
     */
    open fun isReachable(url: String): Single<Boolean> =
        Observable.interval(0L, intervalMillis, TimeUnit.MILLISECONDS)
            .take(maxAttempts)
            .flatMapSingle<Boolean> { Single.fromCallable { pingUrl(url) } }
            .filter(PositiveResultFilter)
            .first(false)

    private object PositiveResultFilter : Predicate<Boolean> {
        override fun test(t: Boolean): Boolean = t
    }
}
