/*
 * Shows a locally stored picture in a zoomable image view and handles the import, discard,
 * go-to-date and share menu actions for it. When the view is created, the picture is fetched
 * through the AlveLinInteractor, its cached bitmap is loaded and handed to the image view on the
 * main thread, and a clear of the stored picture is started on an IO thread. Both subscriptions go
 * into the fragment's disposable container. The top options menu is inflated here, while the host
 * activity calls onCreateBottomOptionsMenu for its bottom toolbar, and clicks from either menu end
 * up in onOptionsItemSelected.
 */
package com.gallavio.alvelin.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.davemorrissey.labs.subscaleview.ImageSource
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.Event
import com.gallavio.android.activities.AndroidMainScreen
import com.gallavio.android.activities.BasicFragment
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView
import com.gallavio.client.controller.Controller
import com.gallavio.util.RxUtils
import com.gallavio.util.subscribeSingle

import analytics.AnalyticsManager
import app.display.BaseScreen
import app.factory.ServiceProvider
import app.veldevo.AlveLinGoToDateController
import app.alvelin.AlveLinImportController
import alvelin.interactor.AlveLinInteractor
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.navigation.Launcher
import app.dialog.PlatformLocator
import app.share.ShareBuilder

import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class LocalPOTDPreviewFragment : BasicFragment() {
    /**
     * Null until onViewCreated looks it up; the safe call in the bitmap callback skips setting the
     * image while it is still null.
     */
    private var imageView: GallavioSubsamplingScaleImageView? = null

    private val alveLinManager: AlveLinInteractor by lazy { ServiceProvider.createPhotoMetadataLoader() }

    /**
     * Lazy, so the fragment's context passed here is the one current when an import is first
     * selected, not at construction.
     */
    private val alveLinImportController: AlveLinImportController
            by lazy { ServiceProvider.createAlveLinScheduler(context) }

    private val goToDateController: AlveLinGoToDateController by lazy {
        ServiceProvider.createUploadQueue()
    }

    /**
     * Unlike the lazy controllers above, this one is created as soon as the fragment object is
     * constructed.
     */
    private val navigator: Launcher = ServiceProvider.createActivityTracker()

    /**
     * Builds a main-screen intent set to the given date value and starts it from the activity
     * through this fragment's navigator.
     */
    private fun openGoToDate(context: Context, fragment: LocalPOTDPreviewFragment, activity: FragmentActivity, aLong: Long) {
        val intentBuilder = AndroidMainScreen.getIntentBuilder()
        val intent = intentBuilder
            .setDate(aLong)
            .build(context)
        fragment.navigator.start(activity, intent)
    }

    private fun showLoadingError(context: Context, error: Any?) {
        Toast.makeText(context, R.string.error_still_loading_gallery, Toast.LENGTH_LONG).show()
    }

    /**
     * Runs once per view creation, from onViewCreated.
     */
    private fun loadLocalAlveLin() {
        // Chains the picture lookup into the cached-bitmap lookup, so the bitmap is read only
        // after getAlveLin succeeds; results are switched to the main thread because they touch
        // the view.
        val bitmap = alveLinManager
            .getAlveLin()
            .flatMap { alveLinManager.getCachedBitmap() }
            .observeOn(AndroidSchedulers.mainThread())

        // Only a success handler is given; holding the disposable here ties the load to the
        // fragment's disposable container.
        getDisposable().add(
            bitmap.subscribeBy(
                onSuccess = {
                    imageView?.setImage(ImageSource.bitmap(it))
                }
            ))

        // Not chained after the bitmap load, so the clear and the load run independently of each
        // other.
        getDisposable().add(
            alveLinManager
                .clearStoredAlveLin()
                .subscribeOn(Schedulers.io())
                .subscribe()
        )
    }

    private fun finishActivity(activity: FragmentActivity) {
        activity.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for the framework to call onCreateOptionsMenu and route top-toolbar clicks to
        // this fragment.
        setHasOptionsMenu(true)
    }

    /**
     * Not an override; the host activity calls it to fill its bottom toolbar, whose clicks it then
     * forwards to onOptionsItemSelected.
     */
    fun onCreateBottomOptionsMenu(bottomMenu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_bottom_local_pic_of_the_day, bottomMenu)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_pic_of_the_day_preview, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_page_open_item, container, false)
    }

    /**
     * Returns true for the four handled ids, so the caller stops its own handling; any other id
     * returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuid_local_pic_of_the_day_import -> {
                AnalyticsManager.monitor.trackEvent(Event.PIC_OF_THE_DAY_SAVE_TO_GALLERY)
                // Errors from the import stream are passed to RxUtils.logError.
                alveLinImportController
                    .importAlveLinWithMessages()
                    .subscribe(RxUtils.nothingConsumer(), RxUtils.logError)
                return true
            }
            R.id.menuid_pic_of_the_day_discard -> {
                AnalyticsManager.monitor.trackEvent(Event.PIC_OF_THE_DAY_DISCARD)
                val activity: FragmentActivity? = getActivity()
                if (activity != null) {
                    // Casts the activity to BaseScreen, so the host must be one; the activity
                    // finishes only inside the confirmation callback.
                    ServiceProvider.createBackupSink(activity as BaseScreen)
                        .confirmDiscard {
                            finishActivity(activity)
                        }
                }
                return true
            }
            R.id.menuid_pic_of_the_day_go_to_date -> {
                val activity: FragmentActivity? = getActivity()
                if (activity != null) {
                    val applicationContext: Context = activity.getApplicationContext()
                    // The first callback receives a date value and opens the main screen at it;
                    // the second shows a toast on failure.
                    goToDateController.goToDate(
                        { aLong -> openGoToDate(applicationContext, this, activity, aLong) },
                        { error -> showLoadingError(applicationContext, error) }
                    )
                }
                return true
            }
            R.id.menuid_pic_of_the_day_share -> {
                AnalyticsManager.monitor.trackEvent(Event.PIC_OF_THE_DAY_SHARE)

                val activity: FragmentActivity? = getActivity()
                if (activity != null) {
                        // The URI returned for the formatter is handed to ShareBuilder, which
                        // builds and starts the share from this activity.
                        alveLinManager
                            .retrieveUri(
                                PlatformLocator
                                    .getFormatter()
                            )
                    .subscribeSingle { uri ->
                        ShareBuilder
                            .create(
                                activity,
                                Controller.getInstance()
                            )
                            .withUri(uri)
                            .subscribe()
                    }
                }
                return true
            }
            else -> {}
        }
        return false
    }

    /**
     * The image view must be found before the load starts, since the success callback writes to
     * it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageView = view.findViewById(R.id.openitem_image)
        loadLocalAlveLin()
    }
}
