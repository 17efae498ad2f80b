/*
 * Shows the device's backup status screen: a header that switches between secured and unsecured,
 * and one row each for the gallery and music sources, all driven by a BackupStatusViewModel. User
 * actions and activity results are pushed into the intents subject, which onCreate binds to the
 * view model. View states come back on the main thread to renderState, which fans out to
 * renderHeader and updateSourceRow, while one-off events go to handleEvent. Click streams,
 * view-model subscriptions and tooltip timers are all collected in one CompositeDisposable that is
 * released in onDestroy. The watch folder tooltip is scheduled on each resume, cancelled on pause,
 * and suppressed by a flag shared by every instance in the process.
 */
package com.gallavio.android.backupstatus

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import analyticsevents.EventExtras
import analyticsvalues.ExtraValueMapper
import base.BaseActivity
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.android.AppInitializer
import com.gallavio.android.ColorFilterHelper
import com.gallavio.android.NonFatalError
import com.gallavio.android.TooltipManager
import com.gallavio.android.controller.SelectiveUploadController
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.NotificationAnalytics
import com.gallavio.transfer.upload.UploadItemsCounter
import com.gallavio.util.Logger
import com.gallavio.util.RxUtils
import databinding.ActivityBackupStatusBinding
import display.ActivityHolder
import display.DisplayManager
import localization.ControllerState
import app.plugins.SourceManager as PluginSource
import app.plugins.SourceManager as RefreshablePluginManager
import providers.ProviderFactory
import rxviews.RxViews
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import securestuff.BackupStatusIntent
import securestuff.BackupStatusViewModel
import securestuff.ViewState
import tracking.Analytics
import viewmodel.BackupStatusViewModelFactory

import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import it.sephiroth.android.library.tooltip.Tooltip

import java.util.concurrent.TimeUnit

/**
 * Displays and manages the backup status of the device.
 */
class BackupStatusActivity : BaseActivity(), ActivityHolder {

  /**
   * Set in onCreate before any view is touched; reading it earlier throws because it is lateinit.
   */
  private lateinit var binding: ActivityBackupStatusBinding
  private lateinit var viewModel: BackupStatusViewModel
  /**
   * Single entry point for user intents to the view model; onCreate creates it before the view
   * model is bound, and onActivityResult also pushes into it.
   */
  private lateinit var intents: PublishSubject<BackupStatusIntent>
  private val disposables = CompositeDisposable()
  /**
   * Holds only the most recently scheduled tooltip timer so onPause can cancel it; earlier timers
   * stay only in disposables.
   */
  private var watchFolderTooltipTimer: Disposable? = null

  // Managed plugins (sources): 2048 is the gallery, 512 the music
  private val galleryPlugin by lazy { pluginManager.getPlugin(2048) }
  private val musicPlugin by lazy { pluginManager.getPlugin(512) }

  /**
   * These lookups, and the plugin properties above, all resolve through the lazy controller, so
   * their declaration order does not matter and each value is fetched once, on first access.
   */
  private val pluginManager: RefreshablePluginManager by lazy { controller.getTaskQueue() }
  private val displayManager: DisplayManager by lazy { controller.getConnectionProvider() }
  private val localization: ControllerState by lazy { controller.getStorage() }
  private val configuration: Configuration by lazy { controller.getConfiguration() }
  /**
   * Taken from the AppInitializer singleton the first time any dependent property is read.
   */
  private val controller: Controller by lazy { AppInitializer.getInstance().getController() }

  // Override methods
  // ==================

  override fun getHostActivity(): Activity {
    return this
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The launching intent is handed to notification analytics before any layout work.
    NotificationAnalytics.trackIntent(intent)

    binding = ActivityBackupStatusBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // Toolbar
    supportActionBar?.x(true)
    supportActionBar?.w(true)

    // Track secure stuff
    Analytics.getTracker().track(
        Event.SECURE_STUFF,
        EventExtras().apply {
          add(ExtraKey.ACTION, ExtraValue.SECURE_STUFF_GOTO)
          // The ORIGIN extra is added only when the intent has extras and SECURE_STUFF matches one
          // of the two values; otherwise the event carries just ACTION.
          intent.extras?.let {
            when (it.getString("SECURE_STUFF")) {
              "FROM_SIDEMENU" -> add(ExtraKey.ORIGIN, ExtraValue.SECURE_STUFF_GOTO_SIDE_MENU)
              "FROM_NOTIFICATION" -> add(ExtraKey.ORIGIN, ExtraValue.SECURE_STUFF_GOTO_NATIVE_NOTIFICATION)
            }
          }
        }
    )

    // Initialize intents and the view-model
    intents = PublishSubject.create()
    // ViewModelProvider calls the factory lambda only when no BackupStatusViewModel is stored for
    // this activity yet, so after a configuration change newViewModel is skipped and the existing
    // view model is reused, while the subscriptions are made afresh. States pass through
    // distinctUntilChanged, so an equal consecutive state is not rendered again.
    viewModel = ViewModelProvider(this, BackupStatusViewModelFactory.create { newViewModel() })[BackupStatusViewModel::class.java]
        .also { viewModel ->
          // Subscribe to the view-model states and events
          disposables.add(
              viewModel.viewStates()
                  .distinctUntilChanged()
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(::renderState, ::onRenderError)
          )
          // Events are not deduplicated, so two equal events in a row are both handled. Only after
          // both subscriptions is bindIntents given the subject and a callback that pushes Started
          // into it.
          disposables.add(
              viewModel.events()
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(::handleEvent, ::onEventError)
          )

          // Connect the intents stream
          viewModel.bindIntents(intents) { intents.onNext(BackupStatusIntent.Started) }
        }

    // Bind views
    bindSelectiveUploadButton(binding.thisdeviceSelectiveUploadGallery, galleryPlugin)
    bindSelectiveUploadButton(binding.thisdeviceSelectiveUploadMusic, musicPlugin)
    bindNotificationSwitch()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)
    menuInflater.inflate(R.menu.menu_backup_status, menu)
    return true
  }

  override fun onDestroy() {
    super.onDestroy()
    // Every subscription made in this activity was added to disposables, so this is the single
    // teardown point.
    RxUtils.dispose(disposables)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        onBackPressed()
        true
      }
      R.id.menuid_backup_status_watchfolders -> {
        displayManager.showScreen(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID)
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onPause() {
    super.onPause()
    // Cancels only the latest timer; one that has already fired or been disposed is unaffected.
    watchFolderTooltipTimer?.dispose()
  }

  override fun onResume() {
    super.onResume()

    // Try to display the Watch Folder tooltip in 2 seconds
    scheduleWatchFolderTooltip()
    // The screen view is tracked on every resume, so returning from another screen counts again.
    Analytics.getTracker().trackView(Event.SECURE_STUFF_SCREEN)
  }

  override fun onSupportNavigateUp(): Boolean {
    onBackPressed()
    return true
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Results other than RESULT_OK are ignored for both request codes.
    if (resultCode == Activity.RESULT_OK) {
      when (requestCode) {
        1983848 -> {
          // When data or its extras is null nothing is emitted; when extras exist but lack the
          // key, Bundle.getInt returns 0, so UploadedItems(0) is sent.
          data?.extras?.getInt("RESULT_UPLOADED_ITEMS_COUNT")?.let { count ->
            intents.onNext(BackupStatusIntent.UploadedItems(count))
          }
        }
        1983849 -> {
          data?.extras?.getInt("RESULT_UPLOADED_ITEMS_COUNT")?.let { count ->
            intents.onNext(BackupStatusIntent.UploadedItemsAlt(count))
          }
        }
      }
    }
  }

  // Local methods
  // ===============

  private fun newViewModel(): BackupStatusViewModel {
    // The application context is used so the view model, which can outlive this activity, holds no
    // reference to it.
    val context = applicationContext
    val imageSourceDao = ProviderFactory.getGalleryMediaStoreProvider(context)
    val videoSourceDao = ProviderFactory.getMusicMediaStoreProvider(context)

    // The count streams are keyed by the same numbers as galleryPlugin and musicPlugin, so each
    // row's counter matches its source.
    val gallerySelectiveUpload = UploadItemsCounter.getInstance(context)
        .observeCount(2048)
    val musicSelectiveUpload = UploadItemsCounter.getInstance(context)
        .observeCount(512)

    return BackupStatusViewModel(
        imageSourceDao,
        videoSourceDao,
        gallerySelectiveUpload,
        musicSelectiveUpload
    )
  }

  private fun bindNotificationSwitch() {
    // The switch is initialised from the stored setting before the click subscription is made.
    binding.thisdeviceNotificationSwitch.isChecked = configuration.isSecureStuffNotificationEnabled()
    disposables.add(
        RxViews.clicks(binding.thisdeviceNotificationSwitch)
            .subscribe {
              onNotificationSwitchClick(it)
            }
    )
  }

  /**
   * Each click creates a new SelectiveUploadController and then sends an analytics event; the
   * parameter named pluginManager shadows the property of the same name.
   */
  private fun bindSelectiveUploadButton(button: ImageButton, pluginManager: PluginSource) {
    disposables.add(
        RxViews.clicks(button)
            .subscribe {
              // Start the selective upload for this source
              SelectiveUploadController().startSelectiveUpload(pluginManager, this)

              // Send upload analytics event
              sendUploadEvent(pluginManager)
            }
    )
  }

  private fun onNotificationSwitchClick(unit: Any) {
    // The switch's checked state at click time is what gets saved and tracked; the click value
    // itself is unused.
    setSecureStuffNotification(binding.thisdeviceNotificationSwitch.isChecked)
  }

  private fun sendUploadEvent(pluginManager: PluginSource) {
    Analytics.getTracker().track(
        Event.SECURE_STUFF,
        EventExtras().apply {
          // The ITEM extra is mapped from the source's tag, so gallery and music uploads are told
          // apart.
          add(ExtraKey.ITEM, ExtraValueMapper.fromTag(pluginManager.tag))
          addString(ExtraKey.ACTION, "upload")
        }
    )
  }

  private fun setSecureStuffNotification(value: Boolean) {
    // The setting is saved before the analytics event is sent.
    configuration.setSecureStuffNotificationEnabled(value)
    Analytics.getTracker().track(
        Event.SECURE_STUFF,
        EventExtras().apply {
          add(
              ExtraKey.ACTION,
              if (value) ExtraValue.SECURE_STUFF_NOTIFICATION_TRUE else ExtraValue.SECURE_STUFF_NOTIFICATION_FALSE
          )
        }
    )
  }

  private fun showWatchFolderTooltip() {
    // The menu item's view may not be laid out yet; then no tooltip appears, but the flag below is
    // still set, so it is not retried.
    val view = this.findViewById<View>(R.id.menuid_backup_status_watchfolders)
    val message = localization.getString("secure_stuff_watchfolder_baloon_content")
    view?.let {
      // Display a tooltip on the Watch Folder
      TooltipManager.showTooltip(this, it, message, Tooltip.Gravity.BOTTOM, Tooltip.ClosePolicy.b)
    }
    watchFolderTooltipShown = true
  }

  /**
   * Each onResume adds a fresh 2000 ms timer, and onPause cancels the pending one. Both filters
   * run when the timer fires, not when it is scheduled. So a flag set by an earlier timer, or
   * folders chosen in the meantime, suppress later ones.
   */
  private fun scheduleWatchFolderTooltip() {
    // Single.timer emits on the RxJava computation scheduler, so both filters, including
    // hasNothingToSecure, run off the main thread; only the subscriber runs on the main thread.
    disposables.add(
        Single.timer(2000, TimeUnit.MILLISECONDS)
            .filter {
              // Show the tooltip only once
              !watchFolderTooltipShown
            }
            .filter {
              hasNothingToSecure()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                  // The flag is checked again on the main thread because it may have changed
                  // between the filter and this dispatch.
                  if (!watchFolderTooltipShown) showWatchFolderTooltip()
                },
                RxUtils.DEFAULT_ERROR_HANDLER
            )
            .also { watchFolderTooltipTimer = it }
    )
  }

  private fun hasNothingToSecure(): Boolean {
    // True only when the watch folder manager reports an empty list of selected folders.
    return controller.getWatchFolderManager().getSelectedFolders().isEmpty()
  }

  private fun renderState(viewState: ViewState) {
    // The header is drawn first, then the gallery row, then the music row, all from one state.
    renderHeader(viewState.isUnsecured)
    renderGalleryRow(viewState.gallery)
    renderMusicRow(viewState.music)
  }

  private fun renderHeader(isUnsecured: Boolean) {
    // Header
    if (isUnsecured) {
      binding.thisdeviceHeaderImage.setImageResource(R.drawable.thisdevice_unsecure)
      binding.thisdeviceHeaderTitle.text = localization.getString("thisDevice_header_title_unsecured")
      binding.thisdeviceHeaderMessage.text = localization.getString("thisDevice_header_message_unsecured")
    } else {
      binding.thisdeviceHeaderImage.setImageResource(R.drawable.thisdevice_secure)
      binding.thisdeviceHeaderTitle.text = localization.getString("thisDevice_header_title_secured")
      binding.thisdeviceHeaderMessage.text = localization.getString("thisDevice_header_message_secured")
    }
  }

  private fun renderGalleryRow(state: ViewState.SourceState) {
    updateSourceRow(
        // Icon
        icon = binding.thisdeviceRowImgstatusicongallery,
        icon_icon = binding.thisdeviceRowLblmessageGallery,
        icon_bg = binding.thisdeviceRowLblcounterGallery,

        button = binding.thisdeviceSelectiveUploadGallery,
        check_button = binding.thisdeviceGallerySecuredLock,
        progress = binding.thisdeviceRowScanProgressGallery,
        state = state,

        sourceManager = galleryPlugin
    )
  }

  private fun renderMusicRow(state: ViewState.SourceState) {
    updateSourceRow(
        // Icon
        icon = binding.thisdeviceRowImgstatusiconmusic,
        icon_icon = binding.thisdeviceRowLblmessageMusic,
        icon_bg = binding.thisdeviceRowLblcounterMusic,

        button = binding.thisdeviceSelectiveUploadMusic,
        check_button = binding.thisdeviceMusicSecuredLock,
        progress = binding.thisdeviceRowScanProgressMusic,
        state = state,

        sourceManager = musicPlugin
    )
  }

  private fun updateSourceRow(
    // Icon
    icon: ImageView,
    icon_icon: TextView,
    icon_bg: TextView,

    button: ImageButton,
    check_button: ImageView,
    progress: ProgressBar,
    state: ViewState.SourceState,

    sourceManager: PluginSource
  ) {
    when (state) {
      is ViewState.SourceState.Pending -> {
        // A Pending state always hides the scan progress before the rest of the row is filled in.
        progress.visibility = View.GONE

        // Branches are tried in order. For example, pendingUploads 3 shows the pending text
        // whatever the counts are; secured 0 and unsecured 5 gives none_secured; secured 4 and
        // unsecured 0 gives full_secured formatted with the source tag; secured 4 and unsecured 2
        // falls to advice_secure with 4.
        icon_icon.text = when {
          state.pendingUploads > 0 -> localization.getQuantityString(
              "thisDevice_body_source_pending_uploads",
              state.pendingUploads
          )
          state.securedCount == 0 && state.unsecuredCount == 0 -> localization.getString("thisDevice_body_source_advice_none_found_to_secured")

          state.securedCount == 0 && state.unsecuredCount > 0 -> localization.getString("thisDevice_body_source_advice_none_secured")

          state.securedCount > 0 && state.unsecuredCount == 0 -> {
            localization.getFormattedQuantityString(
                "thisDevice_body_source_full_secured",
                sourceManager.tag,
                state.securedCount
            )
          }
          else -> localization.getQuantityString(
              "thisDevice_body_source_advice_secure",
              state.securedCount
          )
        }

        // The layout follows isUnsecured rather than the counts, so the message above and this
        // layout can disagree.
        if (state.isUnsecured) {
          // show the upload button
          button.visibility = View.VISIBLE
          check_button.visibility = View.GONE

          // Background
          icon.setBackgroundResource(R.drawable.thisdevice_sources_unsecured_bg)
          // Clear color filter
          icon.clearColorFilter()

          // description
          icon_bg.text = localization.getQuantityString(
              "thisDevice_body_source_advice_unsecure",
              state.unsecuredCount
          )
          // In the unsecured layout the counter text shows the unsecured count, and the lock is
          // hidden whatever isLockVisible says.
          icon_bg.visibility = View.VISIBLE
        } else {
          // hide the upload button
          button.visibility = View.GONE
          // Background
          icon.setBackgroundResource(R.drawable.thisdevice_sources_secured_bg)
          // Set secured color filter
          icon.setColorFilter(
              ColorFilterHelper.fromColor(
                  icon.resources.getColor(R.color.thisdevice_sources_color)
              )
          )
          // description
          icon_bg.visibility = View.GONE

          // In the secured layout the lock is shown only when the state asks for it.
          if (state.isLockVisible) {
            // show the check mark
            check_button.visibility = View.VISIBLE
          } else {
            check_button.visibility = View.GONE
          }
        }
      }
      // Loading
      ViewState.SourceState.Loading -> {
        // Loading and Idle change only the progress bar, so the message, icon and buttons keep
        // whatever an earlier Pending state set.
        progress.visibility = View.VISIBLE
      }
      ViewState.SourceState.Idle -> {
        progress.visibility = View.GONE
      }
    }
  }

  private fun handleEvent(event: BackupStatusViewModel.Event) {
    when (event) {
      is BackupStatusViewModel.Event.Error -> {
        // The user sees a generic message, and the throwable is both logged and reported as a
        // non-fatal error.
        showGenericError()
        Logger.error(BACKUP_STATUS_TAG, ::getGenericErrorMessage, event.throwable)

        NonFatalError.create(
            BACKUP_STATUS_TAG
        )
            .report(event.throwable)
      }
    }.also { /*noop*/ }
  }

  private fun showGenericError() {
    displayManager.showMessage(
        localization.getString("common_something_went_wrong_please_try_again")
    )
  }

  private fun getGenericErrorMessage() = "Error!"

  private fun getRenderErrorMessage() = "Error!"

  private fun getEventErrorMessage() = "Error!"

  private fun onRenderError(throwable: Throwable) {
    // An error ends the view-state subscription, so once this runs no further states are rendered
    // for this activity instance.
    Logger.error(BACKUP_STATUS_TAG, ::getRenderErrorMessage, throwable)
    NonFatalError.create(
        BACKUP_STATUS_TAG,
        "render view state"
    )
        .report(throwable)
  }

  private fun onEventError(throwable: Throwable) {
    // Like render errors, this ends the events subscription, so later events are not handled.
    Logger.error(BACKUP_STATUS_TAG, ::getEventErrorMessage, throwable)
    NonFatalError.create(
        BACKUP_STATUS_TAG,
        "render event"
    )
        .report(throwable)
  }

  companion object {
    private const val BACKUP_STATUS_TAG = "BackupStatusActivity"

    /**
     * Kept in the companion, so it is shared by all instances and survives recreation: once the
     * tooltip is shown, it stays suppressed for the rest of the process.
     */
    private var watchFolderTooltipShown = false
  }
}
