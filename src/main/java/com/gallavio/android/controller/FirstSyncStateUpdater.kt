/*
 * Decides whether a backup is required on the first media sync, and blocks the calling thread on
 * two lookups to do so.
 */
package com.gallavio.android.controller

import android.content.Context
import app.factory.ServiceProvider
import com.gallavio.client.customization.Customization

class FirstSyncStateUpdater(private val context: Context, private val customization: Customization) {
    fun updateFirstSyncFlag() {
        // Any exception, including one from the blocking calls, is swallowed, which leaves the
        // backup-required flag unchanged.
        try {
            val uploadScheduler = ServiceProvider.createUploadScheduler(context, customization)
            if (uploadScheduler.isBackupModeSelectionEnabled()) {
                val firstMediaSyncChecker = ServiceProvider.createBackupUploader()
                val isFirstSync = firstMediaSyncChecker.getConfigFlag().blockingGet()
                val isCloudEmpty = firstMediaSyncChecker.hasAtLeastOneMedia().blockingGet()
                // Backup is required only when both lookups return true; true and false gives
                // false.
                uploadScheduler.setBackupRequired(isFirstSync && isCloudEmpty)
            }
        } catch (ignore: Throwable) { }
    }
}
