/*
 * A closed set of singleton modes for account settings, running from Initial through loading and
 * refreshing to Saved, Failed or Closed.
 */
package com.gallavio.domain.accountsettings.storage

sealed class AccountSettingsMode {
    object Initial : AccountSettingsMode()
    object Loading : AccountSettingsMode()
    object Empty : AccountSettingsMode()
    object Refreshing : AccountSettingsMode()
    object Loaded : AccountSettingsMode()
    object Failed : AccountSettingsMode()
    object Saved : AccountSettingsMode()
    object Closed : AccountSettingsMode()
}
