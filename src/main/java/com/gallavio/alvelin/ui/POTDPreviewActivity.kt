/*
 * Hosts a LocalPOTDPreviewFragment and forwards top-toolbar and bottom-toolbar menu clicks to it.
 * onCreate reuses the fragment found by tag after recreation or adds a new one, then subscribes to
 * FeatureUsageObserver's subject and handles each value on the main thread. Some values set a
 * pending flag instead of acting at once, and onResume shows the prompt for each flag that is set
 * and then clears it.
 */
package com.gallavio.alvelin.ui

import android.os.Bundle
import android.view.MenuItem

import com.ethiotelecom.androidsync.R
import com.gallavio.android.InvitationToRate
import com.gallavio.client.controller.Controller
import com.gallavio.alvelin.FeatureUsageObserver
import com.gallavio.ui.itempreviewer.BaseItemPreviewerActivity

import app.factory.ServiceProvider
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import io.reactivex.rxjava3.schedulers.Schedulers

import java.lang.ref.WeakReference

class POTDPreviewActivity : BaseItemPreviewerActivity() {
    /**
     * Set in onCreate and read by bottom-menu setup and top-toolbar click handling.
     */
    private var currentFragment: LocalPOTDPreviewFragment? = null

    companion object {
        const val LOCAL_POTD_FRAGMENT_TAG = "LOCAL_POTD_FRAGMENT_TAG"
    }

    /**
     * Set by handleFeature for values 2 and 3; consumed and cleared in onResume.
     */
    private var pendingRateInvitation: Boolean = false
    private var pendingUpsell: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager
        // After a configuration change the fragment manager restores the fragment, so looking it
        // up by tag first avoids adding a second copy.
        currentFragment = fm.findFragmentByTag(LOCAL_POTD_FRAGMENT_TAG) as LocalPOTDPreviewFragment?
        if (currentFragment == null) {
            currentFragment = LocalPOTDPreviewFragment()
            fm.beginTransaction()
                .replace(R.id.preview_fragment_container, currentFragment!!, LOCAL_POTD_FRAGMENT_TAG)
                .commit()
        }

        // handleFeature touches UI, so values are observed on the main thread; the lifecycle
        // disposable holds the subscription.
        createLifecycleDisposable()
            .add(FeatureUsageObserver.getInstance().getSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleFeature(it) })
    }

    /**
     * Returns false once the fragment has been collected, leaving the click unhandled.
     */
    private fun dispatchMenuClick(
        reference: WeakReference<LocalPOTDPreviewFragment?>,
        item: MenuItem
    ): Boolean {
        val fragment = reference.get()
        return if (fragment != null) {
            fragment.onOptionsItemSelected(item)
        } else false
    }

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.POTD_PREVIEW_SCREEN_ID
    }

    override
    fun getLayoutId(): Int {
        return R.layout.act_preview_pic_of_the_day
    }

    override fun getCurrentFragment(): LocalPOTDPreviewFragment? {
        return currentFragment
    }

    override fun setupBottomToolbar() {
        super.setupBottomToolbar()

        // The !! throws if the base class supplies no bottom toolbar.
        val view = getBottomToolbar()!!

        val menu = view.menu

        if (currentFragment != null) {
            currentFragment!!.onCreateBottomOptionsMenu(menu, menuInflater)
        }

        // Listeners keep the fragment only weakly, so the menu items do not keep it alive.
        val handleMenuItemClick = WeakReference(currentFragment)
        for (i in 0 until menu.size()) {
            menu.getItem(i).setOnMenuItemClickListener { item -> dispatchMenuClick(handleMenuItemClick, item) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The fragment gets the first chance; home then falls back to onBackPressed, and other ids
        // go to the base class.
        if (currentFragment != null && currentFragment!!.onOptionsItemSelected(item)) {
            return true
        }

        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Value 1 tries both prompts at once; 2 and 3 only defer the rate prompt to the next onResume;
     * other values are ignored.
     */
    private fun handleFeature(feature: Int) {
        when (feature) {
            1 -> {
                InvitationToRate(this).maybeShowRateDialog()
                ServiceProvider
                    .createInviteToShare(this)
                    .maybeShowCrouton()
            }
            2, 3 -> {
                pendingRateInvitation = true
            }
        }
    }

    private fun showPendingRateInvitation() {
        // The flag is reset after one attempt, so each time it is set the dialog is tried at most
        // once.
        if (pendingRateInvitation) {
            InvitationToRate(this).maybeShowRateDialog()
            pendingRateInvitation = false
        }
    }

    private fun showPendingUpsell() {
        if (pendingUpsell) {
            ServiceProvider
                .createInviteToShare(this)
                .maybeShowCrouton()
            pendingUpsell = false
        }
    }

    /**
     * Pending prompts are shown here so they appear once the screen is in the foreground again.
     */
    override fun onResume() {
        super.onResume()

        showPendingRateInvitation()
        showPendingUpsell()
    }
}
