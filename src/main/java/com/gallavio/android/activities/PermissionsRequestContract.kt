package com.gallavio.android.activities

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import com.gallavio.android.runtime.permissions.Permissions

/**
 * Asks at once for the permissions of the pictures and videos group that a device backup reads;
 * the result is true when every one of them is granted.
 */
class PermissionsRequestContract : ActivityResultContract<Unit, Boolean>() {

    private val requestPermissions = ActivityResultContracts.RequestMultiplePermissions()

    override fun createIntent(context: Context, input: Unit): Intent =
        requestPermissions.createIntent(
            context,
            Permissions.getPermissions(arrayOf(Permissions.PermissionGroup.PICTURES_AND_VIDEOS))
        )

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
        requestPermissions.parseResult(resultCode, intent).values.all { it }
}
