/*
 * Extends the read-only subscription source with a way to store a new subscription.
 */
package app.subscription

import com.gallavio.subscription.model.SubscriptionAPIWrapper

interface MutableSubscriptionRepository : SubscriptionSource {

    fun saveSubscription(newSubscription: SubscriptionAPIWrapper)
}
