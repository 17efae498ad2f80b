/*
 * Hosts MediaListFragment in an activity started through createIntent, which packs the loader info
 * and screen options into Intent extras. onCreate copies those extras into a new fragment only
 * when none is attached under the tag. It also enables the up button, which onOptionsItemSelected
 * maps to a back press. MediaListScreenOptions holds the title the fragment shows and can only be
 * built through its companion.
 */
package com.gallavio.media.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.ethiotelecom.androidsync.R
import com.gallavio.media.loader.ItemsLoaderInfo
import common.BaseActivity
import java.io.Serializable

class MediaListScreen : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_list)

        val fragmentManager = supportFragmentManager
        val fragment = fragmentManager.findFragmentByTag(MEDIA_LIST_FRAGMENT_TAG)
        // After recreation the fragment manager restores the tagged fragment, so a new one is
        // built only when none is attached, leaving a restored fragment in place instead of
        // replacing it.
        if (fragment == null) {
            if (!intent.hasExtra(ITEMS_LOADER_EXTRA)) {
                throw RuntimeException("ItemsLoaderInfo must be present in the Intent extra")
            }

            val itemsLoaderInfo = intent.getSerializableExtra(ITEMS_LOADER_EXTRA) as ItemsLoaderInfo
            // Intents from createIntent always carry options; the default applies only to intents
            // built without them.
            val screenOptions = if (!intent.hasExtra(SCREEN_OPTIONS_EXTRA)) {
                MediaListScreenOptions.defaultOptions()
            } else (intent.getSerializableExtra(SCREEN_OPTIONS_EXTRA) as MediaListScreenOptions)

            val mediaListFragment: MediaListFragment = MediaListFragment.newInstance(screenOptions, itemsLoaderInfo)

            fragmentManager.beginTransaction()
                .replace(
                    R.id.media_list_fragment_container,
                    mediaListFragment,
                    MEDIA_LIST_FRAGMENT_TAG
                )
                .commit()
        }
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)

    /**
     * The private constructor leaves create and defaultOptions as the only ways to build options;
     * Serializable lets them travel in Intent extras and fragment arguments.
     */
    data class MediaListScreenOptions private constructor(val title: String) : Serializable {

        companion object {

            fun defaultOptions(): MediaListScreenOptions {
                return create("")
            }

            fun create(title: String): MediaListScreenOptions {
                return MediaListScreenOptions(title)
            }
        }
    }

    companion object {

        /**
         * These keys are shared by the Intent extras here and the fragment's argument Bundle.
         */
        const val ITEMS_LOADER_EXTRA: String = "items_loader_extra"
        const val SCREEN_OPTIONS_EXTRA: String = "screen_options_extra"

        const val MEDIA_LIST_FRAGMENT_TAG: String = "MediaListFragment"

        fun createIntent(
            context: Context,
            screenOptions: MediaListScreenOptions,
            itemsLoaderInfo: ItemsLoaderInfo
        ): Intent {
            val intent = Intent(context, MediaListScreen::class.java)
            intent.putExtra(ITEMS_LOADER_EXTRA, itemsLoaderInfo)
            intent.putExtra(SCREEN_OPTIONS_EXTRA, screenOptions)
            return intent
        }
    }
}
