/*
 * Activity that shows the shared links screen. In onCreate it inflates the view binding, sets it
 * as the content, turns on the action bar's up button and sends an analytics event. The event is
 * sent every time the activity is created. Pressing the up button goes through
 * onOptionsItemSelected and acts like back navigation.
 */
package com.gallavio.dorlevan.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import analytics.AnalyticsManager
import app.ui.binding.SharedLinksBinding
import com.gallavio.analytics.constants.Event
import com.gallavio.android.AppInitializer
import com.gallavio.ui.common.BasicFragmentActivity

/**
 * Activity that displays the user's media shared links.
 */
class DorleVanScreen : BasicFragmentActivity() {

    companion object {
        /**
         * Callers start the screen with this intent, which carries no extras.
         */
        fun newIntent(context: Context) = Intent(context, DorleVanScreen::class.java)
    }

    private lateinit var binding: SharedLinksBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding has to be inflated before setContentView, because its root view becomes the
        // activity's content.
        binding = SharedLinksBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This is called only for its side effect; the returned instance is not stored.
        AppInitializer.getInstance()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        AnalyticsManager.monitor.trackEvent(Event.SHARED_LINKS_SCREEN)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up button enabled in onCreate. It triggers back navigation and
        // returns true to consume the event. Any other item goes to the superclass.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
