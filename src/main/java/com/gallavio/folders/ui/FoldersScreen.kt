/*
 * Shows a FoldersFragment for the root folder id passed in the launch intent and keeps the screen
 * title matched to the fragment's current path. The fragment is added, and the analytics event
 * sent, only on first creation; after recreation the fragment manager restores the fragment. Each
 * resume subscribes to the fragment view model's states on the main thread, and each pause clears
 * that subscription, so no more than one is active at a time. Back presses go to the fragment
 * first.
 */
package com.gallavio.folders.ui

import android.os.Bundle
import analytics.AnalyticsManager
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.Event
import com.gallavio.android.activities.BasicFragmentBackActivity
import com.gallavio.client.controller.Controller
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class FoldersScreen : BasicFragmentBackActivity() {

    companion object {
        const val EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID"
    }

    /** The title subscription of the current resume; cleared on pause. */
    private val disposable = CompositeDisposable()

    override fun onPause() {
        disposable.clear()
        super.onPause()
    }

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.FOLDER_SCREEN_ID
    }

    override fun onBackPressed() {
        val fragment = findFragment()
        // Comparing with true treats a missing fragment like an unhandled press, so it falls
        // through to the default back.
        if(fragment?.onBackPressed() == true) {
            return
        }

        super.onBackPressed()
    }

    private fun findFragment(): FoldersFragment? {
        return supportFragmentManager.findFragmentById(R.id.folders_fragment_container) as FoldersFragment?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_folders_screen)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // On recreation the fragment already exists; adding another would stack a duplicate in the
        // container.
        if (savedInstanceState != null) {
            return
        }

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()

        // Launching without the extra throws during creation.
        val rootFolderId = intent?.extras?.getString(EXTRA_FOLDER_ID)
            ?: throw UnsupportedOperationException(
                "You are using FoldersScreen without a root folder id. Bad developer! Bad developer!")
        ft.add(R.id.folders_fragment_container, FoldersFragment.newInstance(rootFolderId))
        ft.commit()

        AnalyticsManager.monitor.event(Event.FOLDERS_SCREEN)
    }

    override fun onResume() {
        super.onResume()

        // If no fragment is found in the container, nothing is subscribed and the title is left
        // unchanged.
        findFragment()?.let { fragment ->
            disposable.add(observeModelState(fragment))
        }
    }

    // Keeps the screen title in sync with the fragment's current state
    private fun observeModelState(fragment: FoldersFragment) =
        fragment.viewModel.getStates()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::render)

    /**
     * The title is the name of the path's first entry; an empty path sets a null title.
     */
    fun render(modelState: FoldersViewState) {
        title = modelState.currentPath.entries.firstOrNull()?.name
    }

}
