/*
 * States a subscription flow can emit, including an Analytics case that carries an event rather
 * than account data. DataAvailable bundles quota, plans, the current subscription and its history
 * with flags for whether upgrade and terminate are offered.
 */
package com.gallavio.domain.accountsettings.storage

import com.gallavio.analytics.constants.Event
import com.gallavio.media.model.AccountQuota
import com.gallavio.subscription.model.Plan
import com.gallavio.subscription.model.Subscription
import java.util.Optional

sealed class SubscriptionState {
    data class Analytics(val event: Event) : SubscriptionState()

    data class DataAvailable(
        val accountQuota: AccountQuota,
        val plans: List<Plan>,
        val currentSubscription: Subscription,
        val subscriptionHistory: List<Subscription>,
        val upgradeVisible: Boolean,
        val terminateVisible: Boolean
    ) : SubscriptionState()

    object Loading : SubscriptionState()
    object Empty : SubscriptionState()
    object Idle : SubscriptionState()
    data class Error(val throwable: Throwable) : SubscriptionState()

    object Dismissed : SubscriptionState()
    object Closed : SubscriptionState()
    object Reset : SubscriptionState()

    /**
     * An empty Optional means the cancellation starts with no plan attached.
     */
    data class StartCancelSubscription(val plan: Optional<Plan>) : SubscriptionState()

    object Hidden : SubscriptionState()
}
