/*
 * Hosts the gallery manual-backup screen by creating a GalleryManualBackupFragment. When launched
 * with the watch-folder flag, it also adds a menu entry that opens the watch-folder selection
 * screen. Callers build the launch Intent with one of the two static factories, which always set
 * both extras together. The flag is read back lazily from the Intent the first time it is needed,
 * which is when the options menu is created.
 */
package com.gallavio.android.manualbackup.gallery

import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import com.ethiotelecom.androidsync.R
import com.gallavio.android.manualbackup.BaseManualBackupActivity
import com.gallavio.android.manualbackup.BaseManualBackupFragment
import com.gallavio.client.controller.Controller

class GalleryManualBackupActivity : BaseManualBackupActivity() {

    companion object {

        const val REQUEST_CODE = 1983849

        private const val EXTRA_SHOW_WATCH_FOLDERS_SETTINGS = "EXTRA_SHOW_WATCH_FOLDERS_SETTINGS"
        private const val EXTRA_BWS_ACTIVE = "EXTRA_BWS_ACTIVE"

        private fun buildIntent(
            context: Context,
            showWatchFoldersSettings: Boolean,
            bwsActive: Boolean
        ): Intent {
            return Intent(context, GalleryManualBackupActivity::class.java).apply {
                putExtra(EXTRA_SHOW_WATCH_FOLDERS_SETTINGS, showWatchFoldersSettings)
                putExtra(EXTRA_BWS_ACTIVE, bwsActive)
            }
        }

        @JvmStatic
        fun createIntentForFirstBackup(context: Context): Intent {
            return buildIntent(
                context,
                showWatchFoldersSettings = false,
                bwsActive = false
            )
        }
        @JvmStatic
        fun createIntentForGalleryBackup(context: Context): Intent {
            return buildIntent(
                context,
                showWatchFoldersSettings = true,
                bwsActive = true
            )
        }
    }

    private val showWatchFolderSettings: Boolean by lazy {
        // Missing extras and a missing key both give false.
        intent.extras?.getBoolean(EXTRA_SHOW_WATCH_FOLDERS_SETTINGS) ?: false
    }

    override fun createFragment(): BaseManualBackupFragment {
        return GalleryManualBackupFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return if (showWatchFolderSettings) {
            super.onCreateOptionsMenu(menu)
            menuInflater.inflate(R.menu.menu_watch_folders_settings, menu)
            // This branch returns true whatever the base class returned, so the menu is shown
            // whenever the flag is set.
            true
        } else super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.menuid_show_watchfolders -> {
                Controller.getInstance().connectionProvider.goToScreen(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
