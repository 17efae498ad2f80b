/*
 * Events a backup selection can emit: choosing a BackupMode, cancelling, or dismissing.
 */
package com.gallavio.selectdevicebackup

import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode

sealed class SelectBackupEvent {
    data class SelectBackup(val value: BackupMode) : SelectBackupEvent()
    object Cancel : SelectBackupEvent()
    object Dismiss: SelectBackupEvent()
}
