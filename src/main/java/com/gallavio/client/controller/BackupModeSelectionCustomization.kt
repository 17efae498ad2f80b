/*
 * Decides whether the backup-mode choice is offered and keeps the user's choice. Feature flags,
 * the default mode and the smart-backup percentage come from remote config, and each read is
 * wrapped so that any Throwable is reported to Crashlytics, logged, and replaced by the local
 * default. The chosen mode and a backup-required flag live in the key-value store, so
 * setBackupMode and setBackupRequired change what getBackupMode, shouldShowBackupModeSelection and
 * isBackupModeSelectionActive return on later calls.
 */
package com.gallavio.client.controller

import app.store.BaseStore
import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfig
import app.config.RemoteConfigDefaults
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.manualbackup.MediaStoreRepository
import com.gallavio.media.model.AccountQuota
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class BackupModeSelectionCustomization(
    private val customization: Customization,
    private val store: BaseStore,
    private val remoteConfigDefault: RemoteConfigDefaults,
    private val remoteConfig: RemoteConfig,
    private val galleryMediaStoreProvider: MediaStoreRepository,
) {
    companion object {
        private const val SMART_BACKUP_ERROR_MESSAGE = "Failed to read remote configuration for smart backup threshold percentage"
        private const val BACKUP_MODE_ERROR_MESSAGE = "Failed to read remote configuration for backup mode selection"
        private const val BACKUP_MODE_CARD_ERROR_MESSAGE = "Failed to read remote configuration for backup mode selection card"
        private const val BACKUP_MODE_DEFAULT_MODE_ERROR_MESSAGE = "Failed to read remote configuration for backup mode selection default mode"
        /**
         * The getters and setters below share these store keys; values already saved under an old
         * key would stop being read if a key changed.
         */
        private const val DATA_STORE_MODE = "STORE_KEY_BACKUP_MODE_SELECTED"
        private const val DATA_STORE_BACKUP_REQUIRED = "STORE_KEY_BACKUP_REQUIRED"
        private const val TAG = "BackupModeSelectionCustomization"
    }

    private fun isQuotaBelowSmartThreshold(accountQuota: AccountQuota): Boolean {
        // toLong() runs before multiplying so the product stays out of Int range: 3000 MB becomes
        // 3,145,728,000, which is beyond Int.MAX_VALUE. A setting of 500 gives a limit of
        // 524,288,000.
        val smartBackupThresholdMB = customization.getBackupModeCardThresholdInMb().toLong() * 1024L * 1024L
        return accountQuota.used < smartBackupThresholdMB
    }
    private fun isGalleryReady(): Boolean {
        return galleryMediaStoreProvider.isPermissionGranted()
    }
    private fun isBackupModeSelected(): Boolean {
        // A missing store entry reads as NONE, so no mode counts as selected until setBackupMode
        // stores a value other than NONE.
        return getBackupMode() != BackupMode.NONE
    }
    private fun getSmartBackupErrorMessage(): String {
        return SMART_BACKUP_ERROR_MESSAGE
    }
    private fun isBackupModeCardEnabled(): Boolean {
        return try {
            remoteConfig.getBoolean(RemoteConfigKey.BackupModeSelectionCardEnabled.key)
        } catch (t: Throwable) {
            // Catching Throwable means Errors are caught as well; the failed read is recorded and
            // logged, and then the bundled default is returned instead of the exception
            // propagating.
            FirebaseCrashlytics.getInstance().recordException(t)
            Logger.errorWithCause(TAG, ::getBackupModeCardErrorMessage, t)
            remoteConfigDefault.isBackupModeSelectionCardEnabled()
        }
    }
    private fun getBackupModeCardErrorMessage(): String {
        return BACKUP_MODE_CARD_ERROR_MESSAGE
    }
    private fun getBackupModeErrorMessage(): String {
        return BACKUP_MODE_ERROR_MESSAGE
    }
    private fun getDefaultBackupMode(): String {
        return try {
            remoteConfig.getString(RemoteConfigKey.BackupModeSelectionDefaultMode.key)
        } catch (t: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(t)
            Logger.errorWithCause(TAG, ::getDefaultBackupModeErrorMessage, t)
            remoteConfigDefault.getDefaultBackupMode()
        }
    }
    private fun getDefaultBackupModeErrorMessage(): String {
        return BACKUP_MODE_DEFAULT_MODE_ERROR_MESSAGE
    }
    private fun isBackupRequired(): Boolean {
        // This defaults to false, so isBackupModeSelectionActive stays false until
        // setBackupRequired(true) has been stored.
        return store.getOrDefault(DATA_STORE_BACKUP_REQUIRED, Boolean::class.java, false)
    }
    fun getBackupMode(): BackupMode {
        return store.getOrDefault(DATA_STORE_MODE, BackupMode::class.java, BackupMode.NONE)
    }
    fun getBackupModeFromConfig(): BackupMode {
        // The configured string is matched against enum names ignoring case, so "standard" gives
        // STANDARD, and an unmatched value also yields STANDARD. getDefaultBackupMode runs again
        // for each constant that is tested.
        return BackupMode.values().firstOrNull { it.name.equals(getDefaultBackupMode(), ignoreCase = true) } ?: BackupMode.STANDARD
    }
    fun shouldShowBackupModeSelection(accountQuota: AccountQuota): Boolean {
        // The && checks run left to right and stop at the first false one, so when the card flag
        // is off the store, the quota and the permission are not consulted. All four checks must
        // hold, so a stored mode or a quota at or above the threshold hides the card.
        return isBackupModeCardEnabled() && !isBackupModeSelected() && isQuotaBelowSmartThreshold(accountQuota) && isGalleryReady()
    }
    fun isBackupModeSelectionActive(): Boolean {
        return isBackupModeSelectionEnabled() && isBackupRequired()
    }
    fun getSmartBackupQuotaPercentage(): Double {
        return try {
            // The percentage is passed through unchanged; no range check happens here.
            remoteConfig.getDouble(RemoteConfigKey.SmartBackupQuotaPercentage.key)
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Logger.errorWithCause(TAG, ::getSmartBackupErrorMessage,e)
            remoteConfigDefault.getSmartBackupQuotaPercentage()
        }
    }
    fun isBackupModeSelectionEnabled(): Boolean {
        return try {
            remoteConfig.getBoolean(RemoteConfigKey.BackupModeSelectionEnabled.key)
        } catch (t: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(t)
            Logger.errorWithCause(TAG, ::getBackupModeErrorMessage, t)
            remoteConfigDefault.isBackupModeSelectionEnabled()
        }
    }
    fun setBackupMode(value: BackupMode) {
        return store.put(DATA_STORE_MODE, value)
    }
    fun setBackupRequired(value: Boolean) {
        return store.put(DATA_STORE_BACKUP_REQUIRED, value)
    }
}
