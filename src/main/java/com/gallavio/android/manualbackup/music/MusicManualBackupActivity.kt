/*
 * Opens the music manual backup screen with the BWS flag set and supplies
 * MusicManualBackupFragment as its content.
 */
package com.gallavio.android.manualbackup.music

import android.content.Context
import android.content.Intent
import com.gallavio.android.manualbackup.BaseManualBackupActivity
import com.gallavio.android.manualbackup.BaseManualBackupFragment

class MusicManualBackupActivity : BaseManualBackupActivity() {

    companion object {
        const val REQUEST_CODE = 1983848

        @JvmStatic
        fun createIntentForMusicBackup(context: Context): Intent {
            val intent = Intent(context, MusicManualBackupActivity::class.java)
            // The intent always carries EXTRA_BWS_ACTIVE set to true.
            intent.putExtra("EXTRA_BWS_ACTIVE", true)
            return intent
        }
    }

    override fun createFragment(): BaseManualBackupFragment = MusicManualBackupFragment()
}
