/*
 * Shows a screen that works out how much storage can be freed, asks the user to confirm deletion
 * and then reports the result. User actions go as UserIntent values into a PublishSubject that
 * WelleZaViewModel processes. The view model's state stream drives render, and its effect stream
 * drives handleEvent. On Android R and later, a SendDeleteRequests effect queues batches keyed by
 * request code, and each batch asks for system delete consent; onActivityResult collects the
 * SpaceUsage of each granted batch, and requestNextDeletion moves on until the queue is empty.
 * onStart must run before any sendIntent call, and the binding is usable only between onCreateView
 * and onDestroyView.
 */
package com.gallavio.android.activities

import analytics.AnalyticsManager
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.SourcePluginStats
import com.gallavio.client.controller.SpaceUsage
import com.gallavio.util.ItemDescriptions
import com.gallavio.util.Logger
import com.gallavio.util.RxUtils
import com.jakewharton.rxrelay3.PublishRelay
import functional.BundleSupplier
import app.ui.binding.ExpandPhoneBinding
import app.factory.ServiceProvider
import app.welleza.WelleZaViewModel
import app.welleza.WelleZaViewModel.BatchDeleteRequest
import app.welleza.WelleZaViewModel.UserIntent
import app.welleza.WelleZaViewModel.ViewState
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import app.viewmodel.ViewModelFactories
import app.dialog.PlatformLocator
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.display.BaseScreen

class ExpandPhoneFragment : BasicFragment() {

    // View model and the user intents sent to it
    private lateinit var viewModel: WelleZaViewModel
    /**
     * Created anew in every onStart, so an intent sent before the first onStart fails because the
     * lateinit property is not yet set.
     */
    private lateinit var intents: PublishSubject<WelleZaViewModel.UserIntent>

    /**
     * Nullable so onDestroyView can drop the view hierarchy; getBinding asserts it is present.
     */
    private var binding: ExpandPhoneBinding? = null

    private val shareAppHelperLazy by lazy { ServiceProvider.getShareAppHelper(requireContext()) }
    /**
     * Carries the describe() supplier of each batch the user agreed to delete; the subscription
     * set up in onStart unwraps it into spaceSaverInfos.
     */
    private val spaceSaverInfoRelay: PublishRelay<BundleSupplier<SpaceUsage>> = PublishRelay.create()

    /**
     * Maps each request code passed to startIntentSenderForResult to the batch it asks about; an
     * entry stays until its result arrives with RESULT_OK.
     */
    private val pendingDeletions = HashMap<Int, BatchDeleteRequest>()
    /**
     * SpaceUsage of every granted batch in the current run, merged into one value once no batch is
     * pending.
     */
    private val spaceSaverInfos = mutableListOf<SpaceUsage>()

    private val localization by lazy { Controller.getInstance().storage }
    private val displayManagerLazy by lazy { Controller.getInstance().connectionProvider }
    private val configurationLazy by lazy { Controller.getInstance().configuration }
    private val screen by lazy { containerActivity as BaseScreen }

    private val isAndroidRLazy by lazy {
        // Both the device and the app's target SDK must be at least R; the value is computed once,
        // on first use, and needs the fragment attached to a context.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                requireContext().applicationInfo.targetSdkVersion >= Build.VERSION_CODES.R
    }
    //================================================================================
    // Public methods
    //================================================================================

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = ExpandPhoneBinding.inflate(inflater, container, false).also {
        binding = it
    }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = ExpandPhoneBinding.bind(view)
    }

    fun onCheckboxClicked(checked: Boolean) {
        // Written straight to the configuration, and read back into the checkbox whenever render
        // gets the Idle state.
        configurationLazy.isExpandPhoneAlertEnabled = checked
    }

    fun onLearnMoreClicked() {
        Logger.info(TAG) { learnMoreMessage() }
        PlatformLocator.getDialogs().showNotice(
            screen,
            localization.getString("expandphone_learn_more_title"),
            localization.getString("expandphone_learn_more_main_content"),
            localization.getString("expandphone_learn_more_close")
        )
    }

    /**
     * Starts from a blank screen and shows only the panel for the given state, so panels from
     * earlier states never stay visible.
     */
    fun render(viewState: ViewState) {
        hideAll()
        when (viewState) {
            is ViewState.Idle -> {
                setCheckboxChecked(configurationLazy.isExpandPhoneAlertEnabled)
            }

            is ViewState.ComputingFreeableSpace -> {
                setProgressVisible(true)
                setProgressText(
                    localization.getString("expandphone_progress_message_computing")
                )
            }

            is ViewState.DeletingItems -> {
                setProgressVisible(true)
                setProgressText(
                    localization.getString("expandphone_progress_message_deleting")
                )
            }

            is ViewState.SpaceComputed -> {
                val freeSpaceMessage = localization
                    .getString("expand_phone_screen_freeable_space")
                val freeableSpaceMessage = formatFreeableMessage(
                    viewState.info,
                    freeSpaceMessage
                )
                setClearVisible(true)
                setClearText(freeableSpaceMessage)
                showClearButton(viewState.info)
            }

            is ViewState.ItemsDeleted -> {
                // A run that freed zero bytes gets the "is zero" text instead of a size message.
                val freeableSpaceFinishedMessage = if (viewState.info.totalBytes == 0L) {
                    localization.getString(
                        "expand_phone_screen_freeable_space_is_zero"
                    )
                } else {
                    val message = localization
                        .getString("expand_phone_free_space_completed_message")
                    formatFreeableMessage(viewState.info, message)
                }
                showCleanupPerformed(true)
                setCleanupPerformedText(freeableSpaceFinishedMessage)
            }

            is ViewState.ItemsNotDeletedState -> {
                val freeableSpaceFinishedMessage = localization.getString(
                    "expand_phone_screen_freeable_space_is_zero"
                )
                showCleanupPerformed(true)
                setCleanupPerformedText(freeableSpaceFinishedMessage)
            }

            is ViewState.DeletionCancelledState -> {
                // Deletion cancelled by the user
                val cancelledMessage = localization.getString(
                    "expand_phone_deletion_cancelled_message"
                )
                setCleanupFailedVisible(true)
                setCleanupFailedText(cancelledMessage)
            }

            is ViewState.GenericError -> {
                // The failed panel keeps whatever text it last received, because only the
                // cancelled state sets that text.
                setCleanupFailedVisible(true)
            }
        }
    }

    private fun handleEvent(event: WelleZaViewModel.UiEvent) {
        when (event) {
            is WelleZaViewModel.UiEvent.SendDeleteRequests -> {
                // MediaStore.createDeleteRequest exists only from Android R, so on older devices
                // the effect is ignored.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
                // Request codes are numbered from 1 within each batch
                pendingDeletions.clear()
                spaceSaverInfos.clear()
                // Worked example: three requests get codes 1, 2 and 3, so the map holds three
                // entries and the dialog below replaces ${COUNT} with "3".
                var requestCode = 0
                event.requests.forEach {
                    requestCode++
                    pendingDeletions[requestCode] = it
                }
                // A single batch goes straight to the system consent prompt, while several batches
                // are announced first; continuing starts the first prompt and dismissing sends
                // DeletionCancelled.
                if (pendingDeletions.size > 1) {
                    // Tell the user that the deletion will be asked for in several steps
                    val message = localization.getString(
                        "expand_phone_paginated_deletion_message"
                    )
                    displayManagerLazy.showTimedDialog(
                        screen,
                        message.replace("\${COUNT}", pendingDeletions.size.toString()),
                        { requestNextDeletion() },
                        { sendCancelDeletion() },
                        -1L
                    )
                } else {
                    requestNextDeletion()
                }
            }

            is WelleZaViewModel.UiEvent.MaybeLaterEvent ->
                activity?.onBackPressed()

            is WelleZaViewModel.UiEvent.ShareAppSelected -> {
                shareAppHelperLazy.shareApp(false, ExtraValue.DYNAMIC_LINK_SOURCE_FREE_UP)
                activity?.onBackPressed()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Create the intent stream and the view model
        intents = PublishSubject.create()
        val factory = ViewModelFactories.viewModelFactory {
            WelleZaViewModel(
                PlatformLocator.getSpaceSaverController(),
                AnalyticsManager.monitor,
            )
        }
        // ViewModelProvider keeps the same view model for this fragment across restarts; the
        // factory only runs when none exists yet.
        viewModel = ViewModelProvider(this, factory).get(WelleZaViewModel::class.java)

        // Observe states and effects
        disposable.add(
            viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::render) { t -> Logger.errorWithCause(TAG, { errorMessage() }, t) }
        )
        // Effects are one-off actions, so unlike states they are not filtered for repeats.
        disposable.add(
            viewModel.getEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::handleEvent) { t -> Logger.errorWithCause(TAG, { eventErrorMessage() }, t) }
        )

        // Forward user intents to the ViewModel
        viewModel.processIntents(intents) {
            // The new subject is handed to the view model, and this trailing lambda sends
            // Initialization through it.
            sendIntent(UserIntent.Initialization)
        }
        // Each granted batch adds its SpaceUsage to the list. observeOn then posts
        // requestNextDeletion to the main thread, so it runs after onActivityResult has removed
        // the answered batch.
        disposable.add(
            spaceSaverInfoRelay
                .subscribeOn(Schedulers.io())
                .map { spaceSaverInfos.add(it.get()) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ requestNextDeletion() }, { RxUtils.emptyAction })
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On consent the batch's usage is queued through the relay, and the map entry is removed,
        // so the next requestNextDeletion moves on to another batch.
        if (resultCode == Activity.RESULT_OK) {
            pendingDeletions[requestCode]?.let { request ->
                Logger.info(TAG) { consentMessage(request) }
                spaceSaverInfoRelay.accept(request.describe())
            }
            pendingDeletions.remove(requestCode)
        } else {
            // Any other result for a known request code counts as a refusal and cancels the whole
            // run; codes that were not issued here are ignored.
            if (pendingDeletions[requestCode] != null) {
                sendCancelDeletion()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references; any UI helper called after this throws through getBinding.
        binding = null
    }

    //================================================================================
    // Private methods
    //================================================================================

    private fun sendMaybeLater() = sendIntent(UserIntent.MaybeLaterTapped)

    private fun sendShareRequest() = sendIntent(UserIntent.ShareAppTapped)

    private fun sendCleanupConfirmed() = sendIntent(UserIntent.StartDeleting)

    /**
     * Sends StartDeletingWithConsent, the intent used on Android R with target R, where the
     * confirmation dialog is skipped.
     */
    private fun sendCleanupSkipped() = sendIntent(UserIntent.StartDeletingWithConsent)

    private fun sendNothingToClean() = sendIntent(UserIntent.ItemsNotDeleted)

    private fun dispatchSpaceUsage(info: SpaceUsage) =
        sendIntent(UserIntent.ItemsDeletedCallback(info))

    private fun sendIntent(intent: UserIntent) {
        intents.onNext(intent)
    }

    private fun sendCancelDeletion() = sendIntent(UserIntent.DeletionCancelled)

    /**
     * Drives the consent loop, which is called once to start and again after each granted batch.
     * It asks about a pending batch if any remain; otherwise it reports the merged usage, or
     * ItemsNotDeleted when no batch was granted.
     */
    private fun requestNextDeletion() {
        if (pendingDeletions.isNotEmpty()) {
            // Takes whichever entry the HashMap yields first; its removal happens only in
            // onActivityResult.
            val (requestCode, pendingDeletion) = pendingDeletions.entries.first()
            requestDeleteConsent(requestCode, pendingDeletion)
        } else if (spaceSaverInfos.isNotEmpty()) {
            // With usages a, b and c this reports a.merge(b).merge(c); a single usage is reported
            // as it is.
            dispatchSpaceUsage(spaceSaverInfos.reduce { acc, info -> acc.merge(info) })
        } else {
            sendNothingToClean()
        }
    }

    /**
     * The request code comes back to onActivityResult, which matches it against pendingDeletions.
     */
    private fun requestDeleteConsent(requestCode: Int, request: BatchDeleteRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without an attached activity nothing is asked, and the run waits for a result that
            // never comes.
            val contentResolver = activity?.contentResolver ?: return

            try {
                Logger.info(TAG) { requestMessage(request) }
                val intent = MediaStore.createDeleteRequest(contentResolver, request.uris)
                startIntentSenderForResult(intent.intentSender, requestCode, null, 0, 0, 0, null)
            } catch (e: Throwable) {
                // A failure is only logged; no intent is sent, so the batch stays pending.
                Logger.errorWithCause(TAG, { requestFailedMessage() }, e)
            }
        }
    }

    // Update UI helpers
    private fun hideAll() {
        // Resets every panel and the clear button, so render can turn on just what the new state
        // needs.
        setClearVisible(false)
        hideClearButton()
        showCleanupPerformed(false)
        setCleanupFailedVisible(false)
        setProgressVisible(false)
    }

    private fun setClearVisible(visible: Boolean) = setViewVisible(
        getBinding().clearLayout.root,
        visible
    )

    private fun hideClearButton() =
        setViewVisible(getBinding().clearLayout.clearButton, false)

    private fun setProgressVisible(visible: Boolean) = setViewVisible(
        getBinding().progressLayout.root,
        visible
    )

    private fun setCleanupFailedVisible(visible: Boolean) = setViewVisible(
        getBinding().cleanupFailedLayout.root,
        visible
    )

    private fun setViewVisible(view: View, visible: Boolean) {
        // Skipped when the fragment has no activity; otherwise the change runs on the UI thread.
        activity?.runOnUiThread { view.isVisible = visible }
    }

    private fun setClearText(freeableSpaceMessage: String) {
        getBinding().clearLayout.clearText.text = freeableSpaceMessage
    }

    private fun showClearButton(info: SpaceUsage) {
        setViewVisible(getBinding().clearLayout.clearButton, true)
        // A new listener is set on every SpaceComputed render, so a tap always uses the latest
        // info.
        getBinding().clearLayout.clearButton.setOnClickListener {
            Logger.info(TAG) { cleanupMessage() }
            // When the connection provider reports no pending actions, a tap only logs.
            if (displayManagerLazy.hasPendingActions()) {
                if (isAndroidRWithTargetR()) {
                    // No dialog for Android R and target R
                    sendCleanupSkipped()
                } else {
                    // Ask for confirmation with a simple dialog
                    Logger.info(TAG) { confirmingMessage() }
                    // Continue sends StartDeleting; Cancel only logs and leaves the screen as it
                    // is.
                    Controller.getInstance().connectionProvider.showMultiChoiceDialog(
                        screen,
                        formatFreeableMessage(
                            info = info,
                            message = localization.getString(
                                "expandphone_confirmation_message"
                            )
                        ),
                        {
                            Logger.info(TAG) { acceptedMessage() }
                            sendCleanupConfirmed()
                        },
                        localization.getString(
                            "dialog_continue"
                        ),
                        { Logger.info(TAG) { cancelledMessage() } },
                        localization.getString(
                            "dialog_cancel"
                        ),
                        0L
                    )
                }
            }
        }
    }

    private fun isAndroidRWithTargetR(): Boolean = isAndroidRLazy

    private fun showCleanupPerformed(visible: Boolean) {
        setViewVisible(getBinding().cleanupPerformedLayout.root, visible)
        // The listeners are set again on each call, including the call that hides the panel.
        getBinding().cleanupPerformedLayout.shareButton.setOnClickListener {
            Logger.info(TAG) { shareMessage() }
            sendShareRequest()
        }
        getBinding().cleanupPerformedLayout.laterButton.setOnClickListener {
            Logger.info(TAG) { maybeLaterMessage() }
            sendMaybeLater()
        }
    }

    private fun setCleanupPerformedText(message: String) {
        getBinding().cleanupPerformedLayout.performedText.text = message
    }

    private fun setProgressText(message: String) {
        getBinding().progressLayout.progressText.text = message
    }

    private fun setCleanupFailedText(message: String) {
        getBinding().cleanupFailedLayout.cleanupFailedText.text = message
    }

    private fun setCheckboxChecked(checked: Boolean) {
        getBinding().clearLayout.checkBox.isChecked = checked
    }

    private fun formatFreeableMessage(info: SpaceUsage, message: String): String {
        // Worked example: stats of type 2048 with counts 3 and 4, plus a stat of another type,
        // give nItems 7. With the message "Free ${SIZE} from ${N_ITEMS} items", ${N_ITEMS} becomes
        // "7" and ${SIZE} becomes totalBytes formatted by ItemDescriptions.
        val nItems = info.items.sumOf { freeableItemsOf(it) }
        val formattedSize = ItemDescriptions.formatSize(
            info.totalBytes,
            Controller.getInstance().storage
        )
        return message
            .replace("\${SIZE}", formattedSize)
            .replace("\${N_ITEMS}", nItems.toString())
    }

    private fun freeableItemsOf(statistics: SourcePluginStats): Int {
        // Only stats whose sourcePluginType equals 2048 add to the item count; every other type
        // adds zero.
        return if (statistics.sourcePluginType == 2048) {
            statistics.count
        } else {
            0
        }
    }

    /**
     * Throws a NullPointerException if called before onCreateView or after onDestroyView.
     */
    private fun getBinding(): ExpandPhoneBinding = binding!!

    companion object {
        /**
         * Log tag for every message this fragment writes.
         */
        private const val TAG = "WelleZa"

        private fun errorMessage() = "Error: "
        private fun eventErrorMessage() = "Event error: "
        private fun cleanupMessage() = "User tapped on cleanup button"
        private fun confirmingMessage() = "Asking confirmation"
        private fun acceptedMessage() = "User accepted confirmation"
        private fun cancelledMessage() = "User cancelled confirmation"
        private fun shareMessage() = "User tapped on share app button"
        private fun maybeLaterMessage() = "User tapped on maybe later button"
        private fun learnMoreMessage() = "User clicked on 'Learn More'"
        /**
         * Logs only the number of URIs in the batch, never the URIs themselves.
         */
        private fun consentMessage(request: BatchDeleteRequest) =
            "User gave consent to delete items (count=${request.uris.size})"

        private fun requestMessage(request: BatchDeleteRequest) =
            "Asking user's consent to delete items (count=${request.uris.size})"

        private fun requestFailedMessage() = "Failed to send delete request"
    }
}
