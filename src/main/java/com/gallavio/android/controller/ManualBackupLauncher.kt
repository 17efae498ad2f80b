/*
 * Opens the manual backup screen that matches a sync source, from either an activity or a
 * fragment, so the result comes back to that caller's onActivityResult. Both methods use the same
 * id-to-screen mapping and the same request codes: 1983849 for gallery and 1983848 for music. Any
 * other plugin id starts nothing.
 */
package com.gallavio.android.controller

import android.app.Activity
import androidx.fragment.app.Fragment
import app.plugins.SyncSource
import com.gallavio.android.manualbackup.gallery.GalleryManualBackupActivity
import com.gallavio.android.manualbackup.music.MusicManualBackupActivity

class ManualBackupLauncher {
    // Plugin id 2048 opens the gallery backup, 512 the music backup
    fun startBackupFromActivity(refreshablePlugin: SyncSource, fromActivity: Activity) {
        // Callers match their onActivityResult against the request code passed here.
        when (refreshablePlugin.id) {
            2048 -> {
                fromActivity.startActivityForResult(
                    GalleryManualBackupActivity.createIntentForGalleryBackup(
                        fromActivity
                    ), 1983849
                )
            }
            512 -> {
                fromActivity.startActivityForResult(
                    MusicManualBackupActivity.createIntentForMusicBackup(fromActivity),
                    1983848
                )
            }
        }
    }

    /**
     * The intent is built from requireContext(), which throws if the fragment is not attached, and
     * the result goes to the fragment rather than to its host activity.
     */
    fun startBackupFromFragment(refreshablePlugin: SyncSource, fromFragment: Fragment) {
        when (refreshablePlugin.id) {
            2048 -> {
                val context = fromFragment.requireContext()
                fromFragment.startActivityForResult(
                    GalleryManualBackupActivity.createIntentForGalleryBackup(context),
                    1983849
                )
            }
            512 -> {
                val context = fromFragment.requireContext()
                fromFragment.startActivityForResult(
                    MusicManualBackupActivity.createIntentForMusicBackup(context),
                    1983848
                )
            }
        }
    }
}
