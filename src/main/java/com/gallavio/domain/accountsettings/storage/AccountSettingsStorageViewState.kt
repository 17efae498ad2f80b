/*
 * Immutable screen state for the account storage settings: quota and usage text, a percentage,
 * visibility flags, and optional subscription details and messages. Every field has a default, so
 * empty() gives a blank state.
 */
package com.gallavio.domain.accountsettings.storage

import java.util.Optional

data class AccountSettingsStorageViewState(
    val loading: Boolean = false,
    val subscriptionSize: String = "",
    val subscriptionPercentage: Int = 0,
    val progressVisible: Boolean = false,
    val subscriptionSizeUsed: String = "",
    val subscriptionTrashUsed: String = "",
    val upgradeVisible: Boolean = false,
    val terminateVisible: Boolean = false,
    val activeSubscription: Optional<SubscriptionViewState> = Optional.empty(),
    val unactiveSubscription: Optional<SubscriptionViewState> = Optional.empty(),
    val terminateStatusMessage: Optional<String> = Optional.empty(),
    val infoUpgradeMessage: Optional<String> = Optional.empty()
) {
    data class SubscriptionViewState(
        val isActive: Boolean,
        val title: String,
        val expiration: Optional<String>
    )

    /**
     * copy keeps every other field, so earlier values remain on screen while loading is shown.
     */
    fun asLoading() = copy(loading = true)



    companion object {
        fun empty() = AccountSettingsStorageViewState()
    }
}
