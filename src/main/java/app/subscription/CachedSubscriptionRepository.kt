/*
 * Reads the subscription from the fast repository first; if that is empty, it queries the slow
 * source and saves the result into the fast repository. A stale cached hit is still emitted, but
 * it also starts a background refresh.
 */
package app.subscription

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.subscription.model.SubscriptionAPIWrapper
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers

class CachedSubscriptionRepository(
    private val fastRepository: MutableSubscriptionRepository,
    private val slowRepository: SubscriptionSource
) : SubscriptionSource {
    private fun isStale(w: BaseApiWrapper<*>): Boolean {
            val now = System.currentTimeMillis()
            // Uses an absolute difference, so a response time 90000 ms ahead of now or behind it
            // counts as stale; a null response time throws.
            return Math.abs(w.responsetime!! - now) > 60000L // is old more than one minute
    }

    private fun refreshIfStale(subscription: SubscriptionAPIWrapper) {
        if (isStale(subscription))
            // This refresh is neither returned nor kept; errors are dropped and only a success is
            // saved.
            slowRepository.getSubscription()
                .subscribeOn(Schedulers.io())
                .onErrorComplete()
                .subscribe { fastRepository.saveSubscription(it) }
    }

    override fun getSubscription(): Maybe<SubscriptionAPIWrapper> {
        return fastRepository
            .getSubscription()
            .doOnSuccess { refreshIfStale(it) }
            .switchIfEmpty(slowRepository.getSubscription().doOnSuccess { fastRepository.saveSubscription(it) })
            .subscribeOn(Schedulers.io())
    }
}
