/*
 * Activity that hosts FoldersSearchFragment and passes it the folder id taken from its own launch
 * intent. The fragment is added only on first creation, and the toolbar's up arrow acts like the
 * back button.
 */
package com.gallavio.folders.ui

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import com.gallavio.ui.common.BasicFragmentActivity
import app.display.BaseScreen

class FoldersSearchScreen : BasicFragmentActivity(), BaseScreen {
    override fun getUiScreen(): Activity = this

    override fun getScreenId(): com.gallavio.client.controller.Controller.ScreenID =
        com.gallavio.client.controller.Controller.ScreenID.FOLDERS_SEARCH_SCREEN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the fragment manager restores the fragment by itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            // Throws IllegalArgumentException straight away if the intent has no folder id.
            val folderId = folderId

            val fragment = FoldersSearchFragment().apply {
                arguments = Bundle().apply {
                    putString(FoldersSearchScreen.EXTRA_FOLDER_ID, folderId)
                }
            }
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment)
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation simply goes back; returning true marks the item as handled.
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private val folderId
        get() =
            intent?.extras?.getString(EXTRA_FOLDER_ID)
                ?: throw IllegalArgumentException("FolderSearchScreen is missing mandatory parameter: $EXTRA_FOLDER_ID")

    companion object {
        const val EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID"
    }
}
