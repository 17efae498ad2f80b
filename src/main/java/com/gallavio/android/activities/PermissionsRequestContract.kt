package com.gallavio.android.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Asks for the permissions of the pictures and videos group that a device backup reads through
 * the storage pre-permission screen, which explains them first and finishes with RESULT_OK once
 * every one of them is granted; the result is true then.
 */
class PermissionsRequestContract : ActivityResultContract<Unit, Boolean>() {

    override fun createIntent(context: Context, input: Unit): Intent =
        Intent(context, StoragePrePermissionScreen::class.java)

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
        resultCode == Activity.RESULT_OK
}
