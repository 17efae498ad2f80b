package com.gallavio.selectdevicebackup

import com.gallavio.media.model.AccountQuota

/**
 * Only STANDARD needs accountQuota. NONE and CUSTOM accept null and start no import.
 */
interface BackupModeApplier {
    /**
     * Applies the backup mode selection to use in the application.
     *
     * @param accountQuota the user AccountQuota, required only for standard backup mode.
     *
     * @throws IllegalArgumentException if accountQuota is null and backupMode is standard
     */
    fun apply(backupMode: SelectDeviceBackupViewState.BackupMode, accountQuota: AccountQuota?)
}
