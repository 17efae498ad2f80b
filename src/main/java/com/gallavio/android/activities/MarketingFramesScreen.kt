/*
 * Shows one MarketingFramesFragment and routes back and up navigation through it. It records the
 * notification click from the intent and reuses a fragment the manager restored before creating
 * and adding a new one. Back first goes to the fragment, and exit analytics are sent only when the
 * screen actually closes.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import app.display.BaseScreen
import com.ethiotelecom.androidsync.R
import com.gallavio.android.fragments.MarketingFramesMultiplePageFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.NotificationAnalytics
import com.gallavio.ui.common.BasicFragmentActivity

class MarketingFramesScreen : BasicFragmentActivity(), BaseScreen {

    private var contentFragment: MarketingFramesFragment? = null

    override fun getScreenId(): Controller.ScreenID =
            Controller.ScreenID.MARKETING_FRAMES_SCREEN_ID

    override fun getUiScreen(): Activity =
            this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including recreation, because it reads the launching intent.
        NotificationAnalytics.trackClickFromIntent(intent)
        setContentView(R.layout.activity_marketing_frames)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }

        // After recreation the manager has already restored the fragment, so this finds it and
        // skips adding a duplicate.
        contentFragment = supportFragmentManager
                .findFragmentById(R.id.marketing_frames_fragment_container) as? MarketingFramesFragment
        if (contentFragment == null) {
            val ft = supportFragmentManager.beginTransaction()
            contentFragment = createFragment().also {
                // Init analytics fire only on a fresh add, not when a restored fragment is reused.
                it.sendAnalyticsForInit()
                ft.add(R.id.marketing_frames_fragment_container, it)
            }
            ft.commit()
        }
    }

    private fun createFragment(): MarketingFramesFragment = MarketingFramesMultiplePageFragment()

    private fun close() {
        contentFragment?.sendAnalyticsForExit()
        super.onBackPressed()
    }

    /**
     * A true result from the fragment ends handling here, so no exit analytics are sent and the
     * screen stays open.
     */
    override fun onBackPressed() {
        // If fragment consumed the press, don't continue in the parent
        contentFragment?.let { fragment ->
            if (fragment.onBackPressed()) {
                return
            }
        }

        // In case, close the whole screen
        close()
    }

    /**
     * Up skips the fragment's back handling and closes directly.
     */
    override fun onSupportNavigateUp(): Boolean {
        close()
        return true
    }
}
