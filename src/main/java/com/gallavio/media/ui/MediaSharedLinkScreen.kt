/*
 * Hosts one shared link fragment, built from a link id, url and title passed as Intent extras.
 * createIntent fills those extras from a MediaSharedLink and a title, and onCreate reads them back
 * and adds the fragment under a fixed tag. If the id extra is missing, an error dialog is shown
 * and the screen closes once it is dismissed. The action bar's up arrow acts like the back button.
 */
package com.gallavio.media.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.ethiotelecom.androidsync.R
import com.gallavio.dorlevan.model.MediaSharedLink
import com.gallavio.ui.common.BasicFragmentActivity
import app.ui.binding.MediaSharedLinkBinding
import app.dialog.AndroidDialogManager
import app.factory.ServiceProvider

class MediaSharedLinkScreen : BasicFragmentActivity() {
    private lateinit var binding: MediaSharedLinkBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MediaSharedLinkBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // After the activity is recreated, the fragment manager restores the tagged fragment
        // itself, so it is added only on first creation and never stacked twice.
        if (supportFragmentManager.findFragmentByTag(MEDIA_SHARED_LINK_FRAGMENT_TAG) == null) {
            if (!intent.hasExtra(LINK_ID_EXTRA)) {
                // Without a link id there is nothing to show: report the error and close
                val dialogManager = AndroidDialogManager()
                dialogManager.showMessageDialog(this,
                        ServiceProvider.getSettings().getString("common_something_went_wrong_please_try_again"),
                        ServiceProvider.getSettings().getString("dialog_ok")) { finish() }
            } else {
                // The -1 default is not reached because hasExtra was checked above, while url and
                // title fall back to empty strings when absent.
                val linkId = intent.getLongExtra(LINK_ID_EXTRA, -1)
                val url = intent.getStringExtra(URL_EXTRA) ?: ""
                val title = intent.getStringExtra(TITLE_EXTRA) ?: ""
                val fragment = MediaSharedLinkFragment.newInstance(linkId, url, title)
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.media_list_fragment_container, fragment, MEDIA_SHARED_LINK_FRAGMENT_TAG)
                        .commit()
            }

        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item?.itemId) {
                // android.R.id.home is the up arrow enabled in onCreate; it is routed to the back
                // press and reported as handled.
                android.R.id.home -> {
                    onBackPressed()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    companion object {

        const val MEDIA_SHARED_LINK_FRAGMENT_TAG = "MediaSharedLinkFragment"
        const val TAG_LOG = "MediaSharedLinkScreen"
        const val LINK_ID_EXTRA = "LINK_ID_EXTRA"
        const val URL_EXTRA = "URL_EXTRA"
        const val TITLE_EXTRA = "TITLE_EXTRA"

        fun createIntent(context: Context, mediaSharedLink: MediaSharedLink, title: String): Intent {
            val intent = Intent(context, MediaSharedLinkScreen::class.java)
            intent.putExtra(LINK_ID_EXTRA, mediaSharedLink.linkId)
            intent.putExtra(URL_EXTRA, mediaSharedLink.url)
            intent.putExtra(TITLE_EXTRA, title)
            return intent
        }
    }
}
