/*
 * One-off outcomes of a subscription flow. CancelSubscriptionConfirmation, Error and
 * ShowCancelSubscriptionUrl carry data and compare by their fields, while the rest are singletons.
 */
package com.gallavio.domain.accountsettings.storage

sealed class SubscriptionEffect {
    data class CancelSubscriptionConfirmation(val message: String, val showContinueButton: Boolean) : SubscriptionEffect()

    object Dismissed : SubscriptionEffect()
    object Confirmed : SubscriptionEffect()
    object Cancelled : SubscriptionEffect()
    data class Error(val throwable: Throwable) : SubscriptionEffect()

    data class ShowCancelSubscriptionUrl(val url: String) : SubscriptionEffect()

    object Opened : SubscriptionEffect()
    object Closed : SubscriptionEffect()
}
