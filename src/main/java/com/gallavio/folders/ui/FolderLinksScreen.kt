/*
 * Activity that inflates its view binding and installs the binding's toolbar as its action bar
 * with an up arrow. It takes its title from the Controller storage string shared_folders_title.
 * The up arrow is sent to onBackPressed, so it acts like the back button. createIntent builds the
 * intent used to launch it, and getUiScreen returns the activity itself.
 */
package com.gallavio.folders.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.gallavio.client.controller.Controller
import com.gallavio.ui.common.BasicFragmentActivity
import app.ui.binding.FoldersLinksBinding
import app.display.BaseScreen

/**
 * Allows the user to see a list of all the folders that are currently shared with
 * other users.
 */
class FolderLinksScreen : BasicFragmentActivity(), BaseScreen {

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FoldersLinksBinding

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.FOLDER_LINKS_SCREEN_ID
    }

    override fun getUiScreen(): Activity {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // binding setup
        FoldersLinksBinding.inflate(layoutInflater).also {
            binding = it
            setContentView(it.root)
            // Installs the toolbar so that the supportActionBar!! access below has an action bar
            // on which to enable the up arrow.
            setSupportActionBar(it.appBar.toolbar)

            // enable the menu option
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

            // set page title
            Controller.getInstance().storage.getString("shared_folders_title").also {
                setTitle(it)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, FolderLinksScreen::class.java)
        }
    }
}
