/*
 * Hosts a FolderSecureLinkFragment. createIntent packs the folder id, name and edit mode into an
 * intent, and fillArguments copies the id and name from the intent extras into the fragment's
 * arguments.
 */
package com.gallavio.android.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Secure link screen for a folder.
 */
class FolderSecureLinkScreen : SecureLinkScreen() {

    companion object {
        const val EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID"
        const val EXTRA_FOLDER_NAME = "EXTRA_FOLDER_NAME"

        /**
         * folderId must be a base-10 number string, because toLong throws NumberFormatException
         * otherwise; it is stored as a Long, which fillArguments reads back with getLong.
         */
        fun createIntent(folderId: String, folderName: String, editMode: Boolean, context: Context): Intent {
            val intent = Intent(context, FolderSecureLinkScreen::class.java)
            intent.putExtra(EXTRA_FOLDER_ID, folderId.toLong())
            // Edit mode is stored under a literal key and is not read by this class.
            intent.putExtra("EXTRA_EDIT_MODE", editMode)
            intent.putExtra(EXTRA_FOLDER_NAME, folderName)
            return intent
        }
    }

    override fun createFragment(): SecureLinkFragment {
        return FolderSecureLinkFragment()
    }

    override fun fillArguments(inputExtras: Bundle?, outputArguments: Bundle) {
        // Null extras throw UnsupportedOperationException instead of building arguments without a
        // folder.
        inputExtras?.let {
            val folderId = inputExtras.getLong(EXTRA_FOLDER_ID)
            val folderName = inputExtras.getString(EXTRA_FOLDER_NAME)

            outputArguments.putLong(FolderSecureLinkFragment.ARGUMENT_FOLDER_ID, folderId)
            outputArguments.putString(FolderSecureLinkFragment.ARGUMENT_FOLDER_NAME, folderName)

        } ?: throw UnsupportedOperationException("You are using FolderSecureLinkScreen without a folder id. That is not good.")
    }
}
