/*
 * Shows the account's cloud storage status: quota usage as a pie chart or an unlimited marker, the
 * current plan name, per-media-type item counts and sizes, and backup shortcut cards. onCreate
 * first binds the fixed labels, icons and click handlers, then obtains a CloudStatusStore and
 * subscribes to its states and effects on the main thread. Each state fully redraws the quota,
 * plan and four source rows. Effects only report errors. All Rx subscriptions, including card
 * clicks, go into one CompositeDisposable that is released in onDestroy.
 */
package com.gallavio.android.activities.cloudstatus

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import analytics.AnalyticsManager
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.utils.ColorTemplate
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.Event
import com.gallavio.android.controller.ManualBackupLauncher
import com.gallavio.client.controller.Controller
import com.gallavio.cloudstatus.CloudStatusEvent
import com.gallavio.cloudstatus.CloudStatusMediaTypeInfoProvider
import com.gallavio.cloudstatus.CloudStatusStore
import com.gallavio.cloudstatus.CloudStatusViewState
import com.gallavio.cloudstatus.DefaultAccountQuotaSource
import com.gallavio.subscription.model.Plan
import com.gallavio.transfer.upload.PendingUploadRepository
import com.gallavio.ui.common.BasicFragmentActivity
import com.gallavio.util.AppLogger
import com.gallavio.util.ItemDescriptions
import com.gallavio.util.NonFatalError
import com.gallavio.util.RxUtils
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import app.ui.binding.CloudStatusBinding
import app.ui.binding.CloudStatusCompleteBinding
import app.ui.binding.CloudStatusSourceInfoBinding
import app.display.BaseScreen
import app.factory.ServiceProvider
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.PublishSubject
import app.plugins.SyncSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.view.clicks.clicks
import app.viewmodel.ViewModelFactories

class CloudStatusActivity : BasicFragmentActivity(), BaseScreen {

    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.CLOUD_STATUS_SCREEN

    override fun getUiScreen(): Activity = this

    /**
     * These lazy delegates read the Controller singleton on first access, not at construction, so
     * nothing is fetched before the activity uses it.
     */
    private val localization by lazy { Controller.getInstance().storage }
    private val displayManager by lazy { Controller.getInstance().connectionProvider }
    private val refreshTrigger by lazy { Controller.getInstance().refreshTrigger }
    private val refreshablePluginManager by lazy { Controller.getInstance().taskQueue }
    /**
     * Looked up once and reused by the gallery backup card; the argument is passed to
     * getSourceById as it stands.
     */
    private val galleryPlugin by lazy {
        refreshablePluginManager.getSourceById(
            2048
        )
    }
    private val musicPlugin by lazy {
        refreshablePluginManager.getSourceById(
            512
        )
    }
    /**
     * Holds the state, effect and click subscriptions so one dispose call in onDestroy ends them
     * all.
     */
    private val disposables = CompositeDisposable()
    private lateinit var viewModel: CloudStatusStore
    /**
     * Handed to the store in processIntents; created in onCreate before that call.
     */
    private lateinit var intents: PublishSubject<CloudStatusEvent>
    private lateinit var binding: CloudStatusBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before setupStaticViews and every render method, since they all
        // read views from it.
        binding = CloudStatusBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        setupStaticViews()

        intents = PublishSubject.create()
        // ViewModelProvider keeps the store across configuration changes, so createViewModel runs
        // only when no store exists yet for this activity.
        viewModel = ViewModelProvider(this, ViewModelFactories.viewModelFactory { createViewModel() }).get(CloudStatusStore::class.java)

        // distinctUntilChanged skips a redraw when a new state equals the previous one. The error
        // handler only logs, and an Rx error ends the stream, so no later states are rendered
        // after one.
        disposables.add(
            viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { renderViewState(it) },
                    ViewStateErrorHandler
                )
        )
        disposables.add(
            viewModel.getEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { renderEvent(it) },
                    EventErrorHandler
                )
        )
        // Both subscriptions are attached before the intents are handed over, so render callbacks
        // are in place first.
        viewModel.processIntents(intents)
        trackScreenView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This also disposes the click subscriptions, which drops the activity reference held by
        // each PluginClickListener.
        RxUtils.disposeAndNull(disposables)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * Wires the store with the media-type provider, the refresh trigger's running stream, a quota
     * source built from pending uploads and the quota handler, and the current-plan stream
     * converted to an Observable.
     */
    private fun createViewModel(): CloudStatusStore {
        return CloudStatusStore(
            CloudStatusMediaTypeInfoProvider(refreshablePluginManager),
            refreshTrigger.runningObservable(),
            DefaultAccountQuotaSource(
                PendingUploadRepository.getInstance(applicationContext),
                ServiceProvider.createAccountQuotaHandler()
            ),
            ServiceProvider.getPlansRepository().observeCurrentPlan().toObservable()
        )
    }

    @ColorInt
    private fun getAccentColor(): Int = applicationContext.getColor(R.color.accent)

    private fun setupStaticViews() {
        binding.itemsTitle.text = localization.getString("cloud_status_items_title")
        binding.itemsMessage.text = localization.getString("cloud_status_items_message")

        binding.storageCard.bindStorageClick()

        // With percent values, a hole radius of 80 and centre text, the chart becomes a thin ring
        // with the usage percentage in its middle. The legend and the no-data text are turned off,
        // so an empty chart shows nothing.
        val chart = binding.storageChart
        chart.setUsePercentValues(true)
        chart.description.isEnabled = false
        chart.setDrawHoleEnabled(true)
        chart.setHoleRadius(80f)
        chart.setDrawCenterText(true)
        chart.setHoleColor(Color.TRANSPARENT);
        chart.setCenterTextColor(getAccentColor())
        chart.setCenterTextSize(20f)

        chart.legend.isEnabled = false
        chart.setNoDataText(null)

        binding.pictureSourceInfo.bindSourceInfo(
            R.drawable.image_blue,
            localization.getString("cloud_status_items_pictures")
        )
        binding.videoSourceInfo.bindSourceInfo(
            R.drawable.video_blue,
            localization.getString("cloud_status_items_videos")
        )
        binding.musicSourceInfo.bindSourceInfo(
            R.drawable.music_purple,
            localization.getString("cloud_status_items_music")
        )
        binding.docsSourceInfo.bindSourceInfo(
            R.drawable.documents_orange,
            localization.getString("cloud_status_items_docs")
        )

        // Each backup card starts a manual backup of its own source and logs its own analytics
        // event when tapped.
        binding.galleryBackup.bindBackupCard(
            R.drawable.ic_backup_gallery,
            localization.getString("cloud_status_complete_backup_gallery_label"),
            galleryPlugin,
            Event.CLOUD_STATUS_GALLERY_CLICK
        )
        binding.musicBackup.bindBackupCard(
            R.drawable.ic_backup_music,
            localization.getString("cloud_status_complete_backup_music_label"),
            musicPlugin,
            Event.CLOUD_STATUS_MUSIC_CLICK
        )
    }

    /**
     * Every field is redrawn on each state, so the views always match the latest state and never a
     * blend of older ones.
     */
    private fun renderViewState(viewState: CloudStatusViewState) {
        renderQuota(viewState.accountQuota)
        renderPlan(viewState.plan)
        binding.pictureSourceInfo.renderSourceInfo(viewState.pictureInfo)
        binding.videoSourceInfo.renderSourceInfo(viewState.videoInfo)
        binding.musicSourceInfo.renderSourceInfo(viewState.musicInfo)
        binding.docsSourceInfo.renderSourceInfo(viewState.docInfo)
    }

    private fun renderEvent(event: CloudStatusStore.CloudStatusEffect) {
        when (event) {
            is CloudStatusStore.CloudStatusEffect.GenericError -> {
                showGenericError()
                AppLogger.errorWithCause(TAG, { "Error!" }, event.throwable)
                NonFatalError.create(TAG).recordException(event.throwable)
            }
        }
    }

    /**
     * A null plan or a null display name clears the label instead of leaving the old text.
     */
    private fun renderPlan(plan: Plan?) {
        val displayName = plan?.displayname?.uppercase() ?: ""
        binding.storagePlan.text = displayName
    }

    private fun renderQuota(accountQuota: CloudStatusViewState.QuotaViewState) {
        // Everything is reset first, so while loading, with no quota, or with a limited quota
        // lacking a value, the chart, icon and text stay hidden or empty.
        binding.storageChart.setVisibility(View.GONE)
        binding.unlimitedIcon.setVisibility(View.GONE)
        binding.storageValue.setText("")
        if (!accountQuota.loading && accountQuota.accountQuota != null) {
            val accountQuotaItem = requireNotNull(accountQuota.accountQuota)
            when {
                // An unlimited account shows only the used size next to the icon; no chart is
                // drawn.
                accountQuotaItem.isUnlimited -> {
                    binding.unlimitedIcon.setVisibility(View.VISIBLE)
                    binding.storageValue.setText(
                        accountQuotaItem.used.formatSize()
                    )
                }

                else -> {
                    val quota = accountQuotaItem.quota?.toLong()
                    if (quota != null) {
                        binding.storageChart.setVisibility(View.VISIBLE)
                        // For example, 3 GB used of 10 GB gives the text "3 GB/10 GB" (as
                        // ItemDescriptions formats it) and a 30% chart.
                        val valueText = "${accountQuotaItem.used.formatSize()}/${quota.formatSize()}"
                        binding.storageValue.setText(valueText)
                        renderQuotaChart(accountQuotaItem.used, quota)
                    }
                }
            }
        }
    }

    private fun renderQuotaChart(
        used: Long,
        quota: Long
    ) {
        val chart = binding.storageChart
        // The float divisor keeps this from being integer division. With used 3 and quota 10: 0.3
        // × 100 = 30, the centre text is "30%", and the entries are 30 and 70.
        val proportionUsed = (used / quota.toFloat()) * 100f
        chart.setCenterText("${proportionUsed.toInt()}%")
        val quotaEntries = listOf(
            PieEntry(proportionUsed),
            PieEntry(100f - proportionUsed)
        )
        val quotaDataSet = PieDataSet(quotaEntries, "quota")
        quotaDataSet.setDrawValues(false)
        quotaDataSet.setDrawIcons(false)
        // The same accent colour with alpha 70 for the used slice and 20 for the free slice makes
        // the used part the darker one.
        val colors = listOf(
            ColorTemplate.colorWithAlpha(getAccentColor(), 70),
            ColorTemplate.colorWithAlpha(getAccentColor(), 20)
        )
        quotaDataSet.setColors(colors)
        chart.invalidate()
        chart.setData(PieData(quotaDataSet))
    }

    private fun CloudStatusSourceInfoBinding.renderSourceInfo(
        sourceInfo: CloudStatusViewState.MediaTypeViewState
    ) {
        // Loading takes precedence over updating. When neither applies and mediaTypeInfo is null,
        // both texts keep whatever they showed before.
        when {
            sourceInfo.loading -> {
                itemsNum.text = localization.getString("cloud_status_item_counter_counting")
                size.text = localization.getString("cloud_status_item_size_calculating")
            }

            sourceInfo.updating -> {
                itemsNum.text = localization.getString("cloud_status_item_counter_updating")
                size.text = ""
            }

            else -> {
                val mediaTypeInfo = sourceInfo.mediaTypeInfo
                if (mediaTypeInfo != null) {
                    // The plural form is chosen from the item count, so one item and many items
                    // can read differently.
                    itemsNum.text = localization.getQuantityString(
                        "cloud_status_item_counter",
                        mediaTypeInfo.itemsNumber
                    )
                    size.text = mediaTypeInfo.itemsSize.formatSize()
                }
            }
        }
    }

    /**
     * Sets the fixed icon and label once in onCreate. State renders only change the counter and
     * size texts.
     */
    private fun CloudStatusSourceInfoBinding.bindSourceInfo(
        @DrawableRes iconRes: Int,
        label: String
    ): CloudStatusSourceInfoBinding {
        image.setImageResource(iconRes)
        sourceName.text = label
        return this
    }

    /**
     * Returns the binding only so calls can be chained; the callers here ignore it.
     */
    private fun CloudStatusCompleteBinding.bindBackupCard(
        @DrawableRes imageRes: Int,
        label: String,
        refreshablePlugin: SyncSource,
        event: Event
    ): CloudStatusCompleteBinding {
        image.setImageResource(imageRes)
        this.label.setText(label)
        cardView.bindPluginClick(refreshablePlugin, event)
        return this
    }

    /**
     * CompositeDisposable.add returns false and disposes the new subscription at once if the
     * container is already disposed.
     */
    private fun CardView.bindPluginClick(refreshablePlugin: SyncSource, event: Event): Boolean {
        return disposables.add(
            clicks().subscribe(PluginClickListener(refreshablePlugin, this@CloudStatusActivity, event))
        )
    }

    /**
     * A nested class instead of a lambda; it keeps the source, the activity and the event for use
     * on each click.
     */
    private class PluginClickListener(
        private val refreshablePlugin: SyncSource,
        private val activity: CloudStatusActivity,
        private val event: Event
    ) : Consumer<Unit> {
        override fun accept(it: Unit) {
            // The backup is started before the analytics event is tracked, on every click, with no
            // debounce.
            ManualBackupLauncher().startBackupFromActivity(refreshablePlugin, activity)
            AnalyticsManager.monitor.trackEvent(event)
        }
    }

    /**
     * Opens the account settings screen with a "TABID" argument of 1 and records the storage-card
     * click.
     */
    private fun CardView.bindStorageClick(): Boolean {
        return disposables.add(
            clicks().subscribe {
                val args = Bundle().apply {
                    putInt(
                        "TABID",
                        1
                    )
                }
                displayManager.openScreen(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, args)
                AnalyticsManager.monitor.trackEvent(Event.CLOUD_STATUS_STORAGE_CLICK)
            }
        )
    }

    private fun showGenericError() {
        displayManager.showMessage(localization.getString("common_something_went_wrong_please_try_again"))
    }

    /**
     * Shared by the quota text, the chart text and the per-source sizes, so all byte counts are
     * formatted the same way.
     */
    private fun Long.formatSize(): String {
        return ItemDescriptions.formatSize(this)
    }

    private fun trackScreenView() {
        AnalyticsManager.monitor.trackEvent(Event.CLOUD_STATUS_SCREEN)
    }

    /**
     * Used for the state stream only. The extra tag "render view state" tells its recorded errors
     * apart from those of the event stream.
     */
    private object ViewStateErrorHandler : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            AppLogger.errorWithCause(TAG, ::getErrorMessage, it)
            NonFatalError.create(TAG, "render view state").recordException(it)
        }

        private fun getErrorMessage(): String {
            return "Error!"
        }
    }

    /**
     * Same as ViewStateErrorHandler but tagged "render event". Once it runs, the effect
     * subscription has ended.
     */
    private object EventErrorHandler : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            AppLogger.errorWithCause(TAG, ::getErrorMessage, it)
            NonFatalError.create(TAG, "render event").recordException(it)
        }

        private fun getErrorMessage(): String {
            return "Error!"
        }
    }

    companion object {
        /**
         * Used as the log tag and the error tag by the handlers and by renderEvent.
         */
        private const val TAG = "CloudStatusActivity"
    }
}
