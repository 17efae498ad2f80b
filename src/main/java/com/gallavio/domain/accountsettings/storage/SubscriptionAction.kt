/*
 * Commands for a subscription flow, each a stateless singleton, so a when over them can be
 * exhaustive.
 */
package com.gallavio.domain.accountsettings.storage

sealed class SubscriptionAction {
    object Start : SubscriptionAction()
    object Stop : SubscriptionAction()
    object Retry : SubscriptionAction()

    object Upgrade : SubscriptionAction()

    object Terminate : SubscriptionAction()

    object Refresh : SubscriptionAction()

    object Dismiss : SubscriptionAction()
}
