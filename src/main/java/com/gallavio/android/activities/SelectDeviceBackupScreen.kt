/*
 * Hosts SelectDeviceBackupFragment and makes sure pictures-and-videos access exists. On each
 * creation it reuses a restored fragment or adds a new one, then checks the permission. If access
 * is missing it launches a request. A grant notifies the app controller, and a denial finishes the
 * screen. Back is forwarded to the fragment before the default handling.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import app.dialog.PlatformLocator
import app.display.BaseScreen
import com.ethiotelecom.androidsync.R
import com.gallavio.android.fragments.SelectDeviceBackupFragment
import com.gallavio.android.runtime.permissions.Permissions
import com.gallavio.client.controller.Controller
import com.gallavio.ui.common.BasicFragmentActivity

class SelectDeviceBackupScreen : BasicFragmentActivity(), BaseScreen {

    private var fragment: SelectDeviceBackupFragment? = null

    /**
     * Registered during field initialisation because registerForActivityResult must be called
     * before the activity is started.
     */
    private val permissionLauncher: ActivityResultLauncher<Unit> =
        registerForActivityResult(PermissionsRequestContract()) { granted ->
            if (granted) {
                PlatformLocator.getAppController().onPermissionGranted()
            } else {
                finish()
            }
        }

    override fun getScreenId(): Controller.ScreenID =
        Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID

    override fun getUiScreen(): Activity =
        this

    override fun onBackPressed() {
        // The fragment is notified first, but its result does not stop super.onBackPressed from
        // running.
        fragment?.onBackPressed()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_device_backup)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }

        val ft = supportFragmentManager.beginTransaction()
        // Reuses a fragment restored after recreation, and adds a new one only when none is found.
        fragment =
            supportFragmentManager.findFragmentById(R.id.select_device_backup_fragment_container) as? SelectDeviceBackupFragment
                ?: SelectDeviceBackupFragment().also { ft.add(R.id.select_device_backup_fragment_container, it) }
        ft.commit()

        // Runs on every onCreate, after the fragment is set up, so a denial finishes a screen that
        // already has its content.
        ensurePermissions()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun ensurePermissions() {
        // The request is launched only when access is missing, so an already-granted permission
        // triggers no callback.
        if (!Permissions.PermissionChecker.create(this).hasPicturesAndVideosAccess()) {
            permissionLauncher.launch(Unit)
        }
    }
}
