/*
 * Maps a chosen BackupMode and account quota to an ImportMode, starts it through ImportRunner,
 * then stores the mode and clears the backup-required flag. STANDARD gives a full import for
 * unlimited quotas and otherwise a Smart import capped by the computed allotment. NONE and CUSTOM
 * skip importing.
 */
package com.gallavio.selectdevicebackup

import com.gallavio.client.controller.BackupModeSelectionCustomization
import com.gallavio.media.model.AccountQuota
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode
import com.gallavio.uploadall.ImportMode
import com.gallavio.uploadall.ImportRunner
import io.reactivex.rxjava3.disposables.Disposable

class SelectDeviceBackupPresenter(
    private val backupModeSelectionCustomization: BackupModeSelectionCustomization,
    private val importer: ImportRunner
) : BackupModeApplier {

    private fun buildImportMode(
        backupMode: BackupMode,
        accountQuota: AccountQuota?
    ): ImportMode {
        return when (backupMode) {
            BackupMode.STANDARD -> {
                // This throws IllegalArgumentException before apply reaches its try, so no
                // settings are written in that case.
                require(accountQuota != null) { "Cannot accept standard backup mode with null accountQuota" }

                if (accountQuota.isUnlimited) {
                    ImportMode.FullImport
                } else {
                    ImportMode.Smart(computeAllotmentLimitValue(accountQuota))
                }
            }

            BackupMode.NONE,
            BackupMode.CUSTOM -> ImportMode.NoImport
        }
    }

    private fun startImport(importMode: ImportMode) : Disposable = importer.performImport(importMode)

    private fun computeAllotmentLimitValue(accountQuota: AccountQuota): Long {
        val quota = accountQuota.quota
        if (quota == null) {
            return 0L
        } else {
            val standardBackupQuotaPercentage = backupModeSelectionCustomization.getSmartBackupQuotaPercentage()
            // The result is quota times the percentage, minus used and softdeleted. For example,
            // with a fraction of 0.8, quota 100, used 30 and softdeleted 10, the result is 80 − 40
            // = 40. It goes negative once usage passes the share, and a null quota gives 0.
            return (quota.toLong() * standardBackupQuotaPercentage).toLong() - accountQuota.used - accountQuota.softdeleted
        }
    }

    override fun apply(backupMode: BackupMode, accountQuota: AccountQuota?) {
        val importMode = buildImportMode(backupMode, accountQuota)
        // The finally block writes both settings even if starting the import throws, and the
        // exception still propagates.
        try {
            startImport(importMode)
        } finally {
            // disable background backup on modes.
            backupModeSelectionCustomization.setBackupRequired(false)
            backupModeSelectionCustomization.setBackupMode(backupMode)
        }
    }
}
