/*
 * Shows a manual-backup screen as a loop: user actions go into a subject as view model intents,
 * and the view model answers with view states and one-off effects. States swap between a spinner,
 * a bucket list and a selectable item list, and set the title, hint, empty view and menu to match.
 * Effects finish the activity with a result, start a drag selection, report errors or ask before
 * uploading. Subclasses supply the view model, adapter, layout manager, menu ids and empty view.
 * The view must be bound in onViewCreated before any state renders, and onStart builds a fresh
 * subject that onStop completes.
 */
package com.gallavio.android.manualbackup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import app.dialog.DialogHelper
import app.dialog.PlatformLocator
import app.display.ScreenNavigator
import app.localization.MessageResolver
import app.ui.binding.ManualBackupBinding
import app.viewmodel.ViewModelFactories
import com.ethiotelecom.androidsync.R
import com.gallavio.android.AppInitializer
import com.gallavio.android.activities.BasicFragment
import com.gallavio.android.activities.DragToSelectHelper
import com.gallavio.client.customization.Customization
import com.gallavio.manualbackup.ManualBackupViewModel
import com.gallavio.manualbackup.ManualBackupViewModel.Effect
import com.gallavio.manualbackup.ManualBackupViewModel.Effect.ActivateDragToSelect as ActivateDragToSelectEffect
import com.gallavio.manualbackup.ManualBackupViewModel.Effect.AskBWSConfirmation as AskBwsConfirmationEffect
import com.gallavio.manualbackup.ManualBackupViewModel.Effect.GenericError as ErrorEffect
import com.gallavio.manualbackup.ManualBackupViewModel.Effect.Exit as ExitEffect
import com.gallavio.manualbackup.ManualBackupViewModel.Intent as Intent2
import com.gallavio.manualbackup.ManualBackupViewModel.Intent.BucketClicked as BucketClickedIntent
import com.gallavio.manualbackup.ManualBackupViewModel.Intent.Load as LoadIntent
import com.gallavio.manualbackup.ManualBackupViewModel.Intent.ScreenOpened as ScreenOpenedIntent
import com.gallavio.manualbackup.ManualBackupViewModel.Intent.SelectAll as SelectAllIntent
import com.gallavio.manualbackup.ManualBackupViewModel.Intent.SelectNone as SelectNoneIntent
import com.gallavio.manualbackup.ManualBackupViewModel.Intent.SetItemSelected as SetItemSelectedIntent
import com.gallavio.manualbackup.ManualBackupViewModel.Intent.Upload as UploadIntent
import com.gallavio.manualbackup.ManualBackupViewModel.ViewState
import com.gallavio.manualbackup.ManualBackupViewModel.ViewState.ShowBuckets as BucketsViewState
import com.gallavio.manualbackup.ManualBackupViewModel.ViewState.Idle as IdleViewState
import com.gallavio.manualbackup.ManualBackupViewModel.ViewState.ShowItems as ItemsViewState
import com.gallavio.manualbackup.MediaStoreBucket
import com.gallavio.manualbackup.MediaStoreItem
import com.gallavio.util.Logger
import com.gallavio.util.NonFatalError
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.subjects.PublishSubject

abstract class BaseManualBackupFragment : BasicFragment(R.layout.fragment_manual_backup) {

    /**
     * requireArguments throws if no arguments were set; the hosting activity always sets this key
     * when it creates the fragment.
     */
    private val bwsActive by lazy { requireArguments().getBoolean(EXTRA_BWS_ACTIVE) }

    protected val isBwsActive
        get() = bwsActive

    protected val dialogManager: DialogHelper by lazy {
        PlatformLocator.getDialogs()
    }

    protected val displayManager: ScreenNavigator by lazy {
        appInitializer.mainConfig
    }

    protected val appInitializer by lazy {
        AppInitializer.getInstance()
    }

    protected val localization: MessageResolver by lazy { appInitializer.localization }
    protected val customization: Customization by lazy { appInitializer.storage }

    /**
     * Replaced on every onStart, because the one from the last start was completed in onStop.
     */
    protected lateinit var intents: PublishSubject<Intent2>

    private var dragSelectHelper: DragToSelectHelper? = null
    private var _binding: ManualBackupBinding? = null

    /**
     * Throws if read after onDestroyView or before onViewCreated has bound the view.
     */
    protected val binding
        get() = _binding!!

    private lateinit var viewModel: ManualBackupViewModel
    /**
     * Read by onCreateOptionsMenu, which inflates each id in order into the menu.
     */
    private var menuResIds = emptyList<Int>()

    protected abstract fun getDefaultMenuIds(): List<Int>
    protected abstract fun ItemsViewState.getSelectionMenuIds(): List<Int>

    abstract fun createAdapter(
        items: List<MediaStoreItem>,
        selected: List<MediaStoreItem>
    ): MediaStoreAdapter<out RecyclerView.ViewHolder>

    abstract fun setupEmptyView()

    private fun getSelectItemsTitle(): String =
        localization.getString("actionbar_select_items")

    /**
     * Example: with 0 selected the title reads as the plain select prompt, and with 3 selected the
     * plural string is resolved for 3.
     */
    private fun getSelectionTitle(viewState: ItemsViewState): String {
        val total = viewState.selected.size
        return if (total == 0) {
            localization.getString("actionbar_select_items")
        } else {
            localization.getQuantityString("actionbar_items_selected", total)
        }
    }

    /**
     * Each branch sets spinner, list, menu, hint and empty-view visibility in full, so no state
     * depends on what the one before it left behind.
     */
    private fun renderViewState(viewState: ViewState) {
        when (viewState) {
            is IdleViewState -> {
                binding.spinner.visibility = View.VISIBLE
                binding.recyclerView.visibility = View.INVISIBLE
                setMenuResIds(listOf())
                binding.hint.text = ""
                binding.emptyView.root.visibility = View.GONE
            }

            is BucketsViewState -> {
                binding.spinner.visibility = View.INVISIBLE
                binding.recyclerView.visibility = View.VISIBLE
                // A new bucket adapter is built on every bucket state, and a click sends a
                // BucketClicked intent.
                binding.recyclerView.adapter =
                    BucketAdapter(requireContext(), viewState.buckets) { bucket ->
                        emitItemClick(bucket)
                    }
                val title = getSelectItemsTitle()
                setActionBarTitle(title)
                setMenuResIds(getDefaultMenuIds())
                binding.hint.text = localization.getString("folder_view_hint_message")
                if (viewState.buckets.isNotEmpty()) {
                    binding.recyclerView.visibility = View.VISIBLE
                    binding.emptyView.root.visibility = View.GONE
                } else {
                    binding.recyclerView.visibility = View.INVISIBLE
                    binding.emptyView.root.visibility = View.VISIBLE                }
            }

            is ItemsViewState -> {
                binding.spinner.visibility = View.INVISIBLE
                binding.recyclerView.visibility = View.VISIBLE
                val adapter = binding.recyclerView.adapter

                // An existing MediaStoreAdapter is updated in place, so the drag-select helper
                // bound to it stays valid. Otherwise a new adapter is created and drag-select is
                // attached to it before it is set.
                if (adapter is MediaStoreAdapter<*>) {
                    (adapter as? MediaStoreAdapter<*>)?.updateItems(
                        viewState.items,
                        viewState.selected
                    )
                } else {
                    val newAdapter = createAdapter(viewState.items, viewState.selected)
                    setupDragSelect(binding.recyclerView, newAdapter)
                    binding.recyclerView.adapter = newAdapter
                }
                val title = getSelectionTitle(viewState)
                setActionBarTitle(title)
                setMenuResIds(viewState.getSelectionMenuIds())
                binding.hint.text = localization.getString("upload_hint_message")
                if (viewState.items.isNotEmpty()) {
                    binding.recyclerView.visibility = View.VISIBLE
                    binding.emptyView.root.visibility = View.GONE
                } else {
                    binding.recyclerView.visibility = View.INVISIBLE
                    binding.emptyView.root.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun handleEvent(event: Effect) {
        when (event) {
            is ExitEffect -> {
                // If the fragment has no container activity, the exit effect does nothing.
                containerActivity?.run {
                    // Example: an effect with 5 uploaded items finishes with RESULT_OK and an
                    // extra of 5. With 0 items it finishes with RESULT_CANCELED and no data.
                    if (event.uploadedItemsCount > 0) {
                        val data = Intent().apply {
                            putExtra(
                                BaseManualBackupActivity.RESULT_UPLOADED_ITEMS_COUNT,
                                event.uploadedItemsCount
                            )
                        }
                        setResult(Activity.RESULT_OK, data)
                    } else {
                        setResult(Activity.RESULT_CANCELED)
                    }
                    finish()
                }
            }

            is ActivateDragToSelectEffect -> {
                // Stays null until an item adapter has been created, so this effect is dropped on
                // the bucket list.
                dragSelectHelper?.selectItem(event.index)
            }

            is ErrorEffect -> {
                showGenericError()
                Logger.error(
                    LOGGING_TAG,
                    { "Error!" },
                    event.throwable
                )
                NonFatalError.create(LOGGING_TAG)
                    .recordException(event.throwable)
            }

            is AskBwsConfirmationEffect -> {
                // Asks first, and sends Upload(true) only when the user confirms; cancelling sends
                // nothing.
                confirmThenEmit(UploadIntent(true))
            }
        }
    }

    private fun setMenuResIds(resIds: List<Int>) {
        menuResIds = resIds
        // Invalidating makes the activity rebuild the menu, which calls onCreateOptionsMenu with
        // the new ids.
        requireActivity().invalidateOptionsMenu()
    }

    private fun setActionBarTitle(title: String) {
        requireActivity().setTitle(title)
    }

    private fun setupDragSelect(
        recyclerView: RecyclerView,
        adapter: MediaStoreAdapter<out RecyclerView.ViewHolder>
    ) {
        val dragSelectHelper = DragToSelectHelper()

        dragSelectHelper.attach(
            object : DragToSelectHelper.Selector {
                // Every index can be selected by dragging.
                override fun isSelectable(index: Int): Boolean {
                    return true
                }

                override fun isSelected(index: Int): Boolean {
                    return adapter.isItemSelected(index)
                }

                override fun setSelected(index: Int, selected: Boolean) {
                    // Selection goes through the view model, not the adapter; the adapter shows
                    // the change when the next item state updates it.
                    intents.onNext(SetItemSelectedIntent(adapter.getItem(index), selected))
                }
            },
            recyclerView,
            requireContext()
        )

        this.dragSelectHelper = dragSelectHelper
    }

    private fun confirmThenEmit(intent: Intent2) {
        dialogManager.createConfirmObservable(
            requireContext(),
            "",
            localization.getString("common_this_operation_will_use_your_data_connection"),
            localization.getString("common_ok"),
            {
                emitConfirmed(intent)
            },
            localization.getString("common_cancel")
        ) {
            // Ignore
        }
    }

    private fun emitItemClick(bucket: MediaStoreBucket) {
        intents.onNext(BucketClickedIntent(bucket))
    }

    private fun emitConfirmed(intent: Intent2) {
        intents.onNext(intent)
    }

    private fun showGenericError() {
        val msg = localization.getString("common_something_went_wrong_please_try_again")
        displayManager.showMessage(msg)
    }

    abstract fun createViewModel(): ManualBackupViewModel
    abstract fun getLayoutManager(): RecyclerView.LayoutManager

    /**
     * Called by the activity for back, up and home; the view model decides what loading means for
     * the current screen.
     */
    fun onBackPressed() {
        intents.onNext(LoadIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // An empty list, as set for the idle state, leaves the menu with no items from this
        // fragment.
        for (resId in menuResIds) {
            inflater.inflate(resId, menu)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_manual_backup_select_all -> {
                intents.onNext(SelectAllIntent)
                true
            }

            R.id.menu_manual_backup_select_none -> {
                intents.onNext(SelectNoneIntent)
                true
            }

            R.id.menu_manual_backup_upload -> {
                intents.onNext(UploadIntent(false))
                true
            }

            else -> {
                false
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Must come before processIntents and any emit, since the view model reads this subject.
        intents = PublishSubject.create()

        // The provider returns the view model kept for this fragment, so createViewModel runs only
        // when none exists yet.
        viewModel =
            ViewModelProviders.of(
                this,
                ViewModelFactories.viewModelFactory { createViewModel() }
            ).get(ManualBackupViewModel::class.java)
        // Repeated equal states are skipped, so the list is not redrawn for a state that did not
        // change.
        disposable.add(
            viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::renderViewState, RenderStateErrorHandler)
        )
        disposable.add(
            viewModel.getEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::handleEvent, RenderEventErrorHandler)
        )
        // The view model is given the subject and a callback that pushes ScreenOpened into it.
        viewModel.processIntents(intents) {
            intents.onNext(ScreenOpenedIntent)
        }
    }

    override fun onStop() {
        super.onStop()
        // Completing the subject ends the intent stream the view model is processing, and any
        // later onNext on it is ignored.
        intents.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout manager is set before any adapter, which the state subscriptions in onStart
        // attach later.
        _binding = ManualBackupBinding.bind(view)
        // LayoutManager
        binding.recyclerView.layoutManager = getLayoutManager()
        setupEmptyView()
    }

    /**
     * RxJava ends a subscription after onError, so once this runs no more states render until the
     * next onStart subscribes again.
     */
    private object RenderStateErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Logger.error(
                LOGGING_TAG,
                { "Error!" },
                t
            )
            NonFatalError.create(
                LOGGING_TAG,
                "render view state"
            ).recordException(t)
        }
    }

    /**
     * As with state errors, the effect subscription ends here, and effects are dropped until the
     * next onStart.
     */
    private object RenderEventErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Logger.error(
                LOGGING_TAG,
                { "Error!" },
                t
            )
            NonFatalError.create(
                LOGGING_TAG,
                "render event"
            ).recordException(t)
        }
    }

    companion object {
        private const val LOGGING_TAG = "BaseManualBackupFragment"
        const val EXTRA_BWS_ACTIVE = "EXTRA_BWS_ACTIVE"
    }
}
