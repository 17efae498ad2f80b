/*
 * Adapts a SubscriptionRepository to the mutable source interface by passing reads and saves
 * straight through to it, adding no caching of its own.
 */
package app.subscription

import com.gallavio.subscription.model.SubscriptionAPIWrapper
import io.reactivex.rxjava3.core.Maybe

class SubscriptionCacheRepository(private val cacheManager: SubscriptionRepository): MutableSubscriptionRepository {


    override fun saveSubscription(newSubscription: SubscriptionAPIWrapper) {
        cacheManager.saveSubscription(newSubscription)
    }

    override fun getSubscription(): Maybe<SubscriptionAPIWrapper> {
        return cacheManager.getSubscription()
    }
}
