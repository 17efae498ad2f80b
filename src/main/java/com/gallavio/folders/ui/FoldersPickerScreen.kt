/*
 * Hosts a folder picker fragment and returns the folder chosen in it to the calling activity. On
 * creation it reads a required configuration from the launch intent, and uses its two keys to look
 * up the screen title and the main button label from the controller's storage. Pressing that
 * button asks the fragment for its result; a non-null path is returned with RESULT_OK under
 * RESULT_PATH, and the screen then finishes. Back presses and the toolbar's up button both let the
 * fragment handle the event first.
 */
package com.gallavio.folders.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import app.display.BaseScreen
import app.ui.binding.FoldersPickerBinding
import com.gallavio.client.controller.Controller
import com.gallavio.folders.FolderPath
import com.gallavio.ui.common.BasicFragmentActivity
import java.io.Serializable

class FoldersPickerScreen : BasicFragmentActivity(), BaseScreen {

    /**
     * Both fields are keys resolved through the controller's storage in onCreate, not text shown
     * as is.
     */
    data class FolderPickerConfiguration(
        val titleKey: String,
        val mainActionKey: String,
    ) : Serializable

    companion object {
        const val EXTRA_CONFIGURATION = "EXTRA_CONFIGURATION"
        const val RESULT_PATH = "RESULT_PATH"
    }

    private lateinit var binding: FoldersPickerBinding

    private fun sendResultAndFinish(path: FolderPath) {
        val result = Intent()
            .apply { putExtra(RESULT_PATH, path) }

        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * A missing intent, extras or extra all end in an IllegalStateException from checkNotNull.
     */
    private fun getConfiguration(): FolderPickerConfiguration {
        val configuration = intent
            ?.extras
            ?.getSerializable(EXTRA_CONFIGURATION) as FolderPickerConfiguration?

        return checkNotNull(configuration) { "No $EXTRA_CONFIGURATION provided to FolderPicker." }
    }

    /**
     * Looked up from the binding on each access, so it is only usable after onCreate has set the
     * binding.
     */
    val fragment: FoldersPickerFragment
        get() = binding.pickerFragment.getFragment<FoldersPickerFragment>()

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.FOLDERS_PICKER
    }

    override fun getUiScreen(): Activity {
        return this
    }

    override fun onBackPressed() {
        if (fragment.onBackPressed()) {
            return
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FoldersPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.appBar.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Read after the layout is set; without the extra, onCreate throws here.
        val configuration = getConfiguration()
        val messages = Controller.getInstance().storage
        title = messages.getString(configuration.titleKey)

        binding.addButton.text = messages.getString(configuration.mainActionKey)
        binding.addButton.setOnClickListener {
            submitSelectedFolder()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up behaves like back, except that it calls finish directly; true is returned whether
            // or not the fragment consumed it.
            if (!fragment.onBackPressed()) {
                finish()
            }
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    private fun submitSelectedFolder() {
        // When the fragment gives no result, the click does nothing and the screen stays open.
        val result = fragment.getResult() ?: return
        sendResultAndFinish(result)
    }
}
