/*
 * Gathers every outcome of the storage screen's logic into one sealed type, so a when over it can
 * be exhaustive. The object cases carry no data, and the data classes carry what the state or
 * effect needs.
 */
package com.gallavio.domain.accountsettings.storage

import app.account.SubscriptionState
import com.gallavio.analytics.constants.Event
import com.gallavio.media.model.AccountQuota
import com.gallavio.subscription.model.Plan
import java.util.Optional

/**
 * The outcome of an action, reduced into the view state or turned into an effect.
 */
sealed class AccountSettingsStorageResult {
    object Loading : AccountSettingsStorageResult()

    /**
     * One result carries everything the screen shows at once, and the two booleans decide whether
     * the upgrade and terminate options are visible.
     */
    data class DataAvailable(
        val accountQuota: AccountQuota,
        val plans: List<Plan>,
        val currentSubscription: SubscriptionState,
        val subscriptionHistory: List<SubscriptionState>,
        val upgradeVisible: Boolean,
        val terminateVisible: Boolean
    ) : AccountSettingsStorageResult()

    /**
     * The plan is wrapped in Optional, so this case can also carry no plan at all.
     */
    data class StartCancelSubscription(val plan: Optional<Plan>) : AccountSettingsStorageResult()
    object SubscriptionCancelled : AccountSettingsStorageResult()
    data class Error(val throwable: Throwable) : AccountSettingsStorageResult()
    object EmptyTrashConfirmation : AccountSettingsStorageResult()
    object Idle : AccountSettingsStorageResult()
    object Empty : AccountSettingsStorageResult()
    object Reset : AccountSettingsStorageResult()
    data class Analytics(val event: Event) : AccountSettingsStorageResult()
    object Closed : AccountSettingsStorageResult()
}
