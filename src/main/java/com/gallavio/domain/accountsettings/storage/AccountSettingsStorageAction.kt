package com.gallavio.domain.accountsettings.storage

/**
 * What the storage screen's view model does for an intent; every action is a data-free singleton.
 */
sealed class AccountSettingsStorageAction {
    object LoadData : AccountSettingsStorageAction()
    object UpdateData : AccountSettingsStorageAction()
    object ShowSubscriptions : AccountSettingsStorageAction()
    object StartCancelCurrentSubscription : AccountSettingsStorageAction()
    object Initial : AccountSettingsStorageAction()
    object StartEmptyTrash : AccountSettingsStorageAction()
    object Loading : AccountSettingsStorageAction()
    object Refreshing : AccountSettingsStorageAction()
}
