/*
 * Holds the selected BackupMode and the quota text. The default state has no backup mode and empty
 * quota text.
 */
package com.gallavio.selectdevicebackup

import java.io.Serializable

data class SelectDeviceBackupViewState(
    val backupMode: BackupMode,
    val accountQuota: String
) {
    enum class BackupMode : Serializable { NONE, STANDARD, CUSTOM }

    companion object {
        fun createDefault(): SelectDeviceBackupViewState = SelectDeviceBackupViewState(
            backupMode = BackupMode.NONE,
            accountQuota = ""
        )
    }
}
