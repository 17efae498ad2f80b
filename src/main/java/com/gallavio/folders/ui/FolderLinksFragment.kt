/*
 * Shows a list of folder links driven by a view model: taps, menu choices, scrolling and network
 * changes are pushed as Intent2 values into a PublishSubject, and the view model answers with a
 * ViewState stream drawn by render and an Effect stream handled by renderEvent, both on the main
 * thread. onStart creates a new subject, gets the view model and subscribes to it. onStop
 * completes the subject, which ends the intent stream and the network-status forwarding. Fragment
 * arguments switch optional behaviour on or off, and each one falls back to a companion default
 * when it is absent.
 */
package com.gallavio.folders.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import upload.UploadAction
import app.ui.binding.FragmentFolderLinksBinding
import com.ethiotelecom.androidsync.R
import com.gallavio.android.activities.BasicFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ErrorNotifier
import com.gallavio.client.controller.LabelActionController
import com.gallavio.folders.FileDeleter
import com.gallavio.folders.FileDownloader
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import com.gallavio.folders.SearchRepository
import app.dialog.DialogHelper
import app.display.ScreenNavigator
import app.factory.ServiceProvider
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import folders.links.FolderLinksViewModel
import folders.links.FolderLinksViewModel.Effect
import folders.links.FolderLinksViewModel.Intent2
import folders.links.FolderLinksViewModel.ViewState
import app.list.EndlessScrollListener
import app.localization.MessageResolver
import app.navigation.Launcher
import app.network2.NetworkStatusObserver
import app.securelink.SecureLinkSharer
import app.viewmodel.ViewModelFactories
import com.gallavio.network.NetworkStatus

class FolderLinksFragment : BasicFragment() {
    /**
     * Resolved on first use; isConnected and the ConnectionChanged stream in onStart both read it.
     */
    private val networkStatus: NetworkStatusObserver by lazy {
        NetworkStatusObserver.getInstance()
    }

    private val displayManager: ScreenNavigator by lazy {
        ServiceProvider.getAppSettings()
    }

    private val dialogManager: DialogHelper by lazy {
        ServiceProvider.getNetworkStack()
    }

    private val localization: MessageResolver by lazy {
        ServiceProvider.getLocalization()
    }

    private val navigationManager: Launcher by lazy {
        ServiceProvider.createActivityTracker()
    }

    /**
     * Each flag reads its argument once, on first access. A missing Bundle or a missing key gives
     * the companion default, so a fragment created without arguments acts as if every flag were
     * true.
     */
    private val scrollEnabled: Boolean by lazy {
        arguments?.getBoolean(ARG_SCROLL_ENABLED, SCROLL_ENABLED_DEFAULT)
            ?: SCROLL_ENABLED_DEFAULT
    }
    private val emptyPageEnabled: Boolean by lazy {
        arguments?.getBoolean(ARG_EMPTY_PAGE_ENABLED, EMPTY_PAGE_ENABLED_DEFAULT)
            ?: EMPTY_PAGE_ENABLED_DEFAULT
    }
    private val noConnectionPageEnabled: Boolean by lazy {
        arguments?.getBoolean(
            ARG_NO_CONNECTION_PAGE_ENABLED,
            NO_CONNECTION_PAGE_ENABLED_DEFAULT,
        ) ?: NO_CONNECTION_PAGE_ENABLED_DEFAULT
    }
    private val multiselectEnabled: Boolean by lazy {
        arguments?.getBoolean(ARG_MULTISELECT_ENABLED, MULTISELECT_ENABLED_DEFAULT)
            ?: MULTISELECT_ENABLED_DEFAULT
    }
    private val menuEnabled: Boolean by lazy {
        arguments?.getBoolean(ARG_MENU_ENABLED, MENU_ENABLED_DEFAULT) ?: MENU_ENABLED_DEFAULT
    }
    private val entriesMenuEnabled: Boolean by lazy {
        arguments?.getBoolean(ARG_ENTRIES_MENU_ENABLED, ENTRIES_MENU_ENABLED_DEFAULT)
            ?: ENTRIES_MENU_ENABLED_DEFAULT
    }
    private val entriesLoadMoreEnabled: Boolean by lazy {
        arguments?.getBoolean(ARG_ENTRIES_LOAD_MORE_ENABLED, ENTRIES_LOAD_MORE_ENABLED_DEFAULT)
            ?: ENTRIES_LOAD_MORE_ENABLED_DEFAULT
    }

    /**
     * Unlike the flags, a missing key means no limit and stays null. containsKey is checked first
     * because Bundle.getInt returns 0 for an absent key, and 0 would be passed on as a real limit.
     */
    private val entriesCountLimit: Int? by lazy {
        arguments?.let {
            if (it.containsKey(ARG_ENTRIES_COUNT_LIMIT)) {
                it.getInt(ARG_ENTRIES_COUNT_LIMIT)
            } else {
                null
            }
        }
    }

    /**
     * Dismissing the action mode and choosing select-none both emit SelectNone. Remove-share
     * passes an entry count to confirmDelete, which uses it to pick the plural form of the dialog
     * text.
     */
    private val actionModeManager: MultiselectActionModeController by lazy {
        MultiselectActionModeController(
            localization,
            onActionModeDismissed = {
                subject.onNext(Intent2.SelectNone)
            },
            onSelectAll = {
                subject.onNext(Intent2.SelectAll)
            },
            onSelectNone = {
                subject.onNext(Intent2.SelectNone)
            },
            onRemoveShareSelected = {
                confirmDelete(it)
            },
        )
    }

    /**
     * Set in onCreateView and onViewCreated and cleared in onDestroyView; the binding getter
     * throws outside that window.
     */
    private var _binding: FragmentFolderLinksBinding? = null
    /**
     * Built on the first render that reaches the list and reused afterwards, so later states only
     * update its entries and selection.
     */
    var currentAdapter: SelectableFoldersAdapter? = null
    private var scrollListener: EndlessScrollListener? = null

    /**
     * Last menu visibility computed by render; it is compared on each state so the options menu is
     * invalidated only when the value flips.
     */
    private var hasSelectableEntries = false

    /**
     * Assigned anew in every onStart; any emission before the first onStart fails because the
     * lateinit is unset.
     */
    lateinit var subject: PublishSubject<Intent2>
    lateinit var viewModel: FolderLinksViewModel

    /**
     * Each override only forwards the folder id, and the name for rename, as an intent, and the
     * view model does the work. Because this is a property initializer, reading displayManager,
     * localization and navigationManager here resolves those lazy services when the fragment is
     * constructed.
     */
    private val folderLinkEntryCallback =
        object : FolderEntryBaseMenuCallback(
            activityProvider = { activity },
            displayManager = displayManager,
            localization = localization,
            navigationManager = navigationManager,
        ) {
            override fun renameFolder(
                folderId: String,
                name: String,
            ) {
                subject.onNext(Intent2.RenameFolder(folderId, name))
            }

            override fun deleteFolderLink(folderId: String) {
                subject.onNext(Intent2.DeleteLinkFolder(folderId))
            }

            override fun shareFolder(folderId: String) {
                subject.onNext(Intent2.ShareFolderLink(folderId))
            }

            override fun openTrashFolder(folderId: String) {
                subject.onNext(Intent2.DeleteFolder(folderId))
            }
        }

    /**
     * Emits LoadMore whenever the base listener asks for more entries; render resets it when a
     * load starts from an empty list.
     */
    inner class LoadMoreScrollListener(
        layoutManager: LinearLayoutManager,
    ) : EndlessScrollListener(layoutManager, 20) {
        override fun onLoadMore() {
            subject.onNext(Intent2.LoadMore)
        }
    }

    private val binding: FragmentFolderLinksBinding
        get() = _binding!!

    /**
     * Any status other than DISCONNECTED counts as connected, which is the same mapping onStart
     * uses for ConnectionChanged.
     */
    private fun isConnected(): Boolean = networkStatus.getStatus() != NetworkStatus.DISCONNECTED

    /**
     * Receives null from the options menu, meaning multiselect starts with nothing chosen, or an
     * entry from the adapter's selection callback.
     */
    private fun emitFolderSelection(folder: FolderEntry?) {
        subject.onNext(Intent2.EnterMultiselect(folder))
    }

    private fun showError(errorCode: String) {
        // The message is shown whenever a view state is available
        val isConnected = viewModel.getCurrentState()?.isConnected
        if (isConnected != null) {
            displayManager.showMessage(
                localization.getString("folder_something_went_wrong_please_try_again"),
            )
        }
    }

    private fun emitEntryClicked(folder: FolderEntry) {
        subject.onNext(Intent2.FolderClicked(folder))
    }

    /**
     * The folder screen gets the target only through the EXTRA_FOLDER_ID string in the bundle.
     */
    private fun openFolder(folder: FolderEntry) {
        val args = Bundle()
        args.putString("EXTRA_FOLDER_ID", folder.folderId)
        Controller.getInstance().connectionProvider.openScreen(
            Controller.ScreenID.FOLDER_SCREEN_ID,
            args,
        )
    }

    /**
     * The first call creates the adapter with the current entries and attaches it to the
     * RecyclerView. Later states reach the adapter only through setEntries and
     * setSelectionOptions.
     */
    private fun handleRecyclerView(viewState: ViewState) {
        val adapter = this@FolderLinksFragment.currentAdapter
        if (adapter == null) {
            this@FolderLinksFragment.currentAdapter =
                SelectableFoldersAdapter(
                    viewState.sharedFolders,
                    requireContext(),
                    { },
                    { folder ->
                        emitEntryClicked(folder)
                    },
                    folderLinkEntryCallback,
                    null,
                    ServiceProvider.getCustomization(),
                    ServiceProvider.getLocalization(),
                    ServiceProvider.getItemImageHelper(requireContext()),
                    ServiceProvider.getSecureLinksFeatureCompat(),
                    { _, _ -> },
                    if (multiselectEnabled) {
                        { folder, _ -> emitFolderSelection(folder) }
                    } else {
                        // Passing null leaves the adapter without a selection callback when
                        // multiselect is turned off.
                        null
                    },
                    { false },
                    { viewState.selectedFolders.contains(it) },
                    entriesMenuEnabled,
                )
            binding.folderLinksRecyclerview.adapter = this@FolderLinksFragment.currentAdapter
        } else {
            adapter.setEntries(viewState.sharedFolders)
            this.currentAdapter?.setSelectionOptions(
                viewState.isMultiselect,
                { viewState.selectedFolders.contains(this) },
                { false },
            )
        }
    }

    /**
     * Returns without a dialog when checkConnection reports false. Otherwise only the confirm
     * button emits DeleteSelected, and cancel emits nothing. For example, a count of 3 selects the
     * plural message and button label.
     */
    private fun confirmDelete(entriesCount: Int) {
        if (LabelActionController.checkConnection() == false) {
            return
        }
        dialogManager.createConfirmObservable(
            requireContext(),
            null,
            localization.getQuantityString(
                "delete_folder_links_dialog_confirm_message",
                entriesCount,
            ),
            localization.getQuantityString(
                "delete_folder_links_dialog_ok",
                entriesCount,
            ),
            {
                emitDeleteConfirmed()
            },
            localization.getString("delete_folder_links_dialog_cancel"),
            null,
        )
    }

    private fun emitDeleteConfirmed() {
        subject.onNext(Intent2.DeleteSelected)
    }

    /**
     * Passes the view model's message key and the maximum count directly to ErrorNotifier.
     */
    private fun showLimitMessage(
        message: String,
        maxNumOfSharedLinks: Int,
    ) {
        ErrorNotifier.showErrorCode(
            message,
            maxNumOfSharedLinks,
        )
    }

    private fun attachRecyclerView() {
        UploadAction(binding.folderLinksRecyclerview).execute()
    }

    /**
     * Called once from onViewCreated to fill in the empty page's image and texts; render controls
     * whether the page is visible.
     */
    private fun showEmptyPage() {
        val storage = Controller.getInstance().storage
        binding.folderLinksEmpty.image
            .setImageResource(R.drawable.cloud_empty_page)
        binding.folderLinksEmpty.titleLabel.text =
            storage.getString("shared_folders_empty_view_title")
        binding.folderLinksEmpty.placeholderLabel.text =
            storage.getString("shared_folders_empty_view_description")
    }

    /**
     * render calls this first so that each state shows only the views it turns on, and nothing
     * from the previous state stays visible.
     */
    private fun hideAllViews() {
        binding.folderLinksEmpty.root.visibility = View.GONE
        binding.folderLinksRecyclerview.visibility = View.GONE
        binding.folderLinksProgress.visibility = View.GONE
        binding.folderLinksNoConnection.root.visibility = View.GONE
    }

    /**
     * Runs only through the factory in onStart, when the provider has no view model stored for
     * this fragment. The repository is built with an empty search source, and the selection cap
     * comes from customization.
     */
    private fun createViewModel(): FolderLinksViewModel {
        val repository =
            FoldersViewRepository(
                searchProvider = SearchRepository.EmptySearchRepository,
                fileDeleteHandler = FileDeleter(),
                fileDownloadHandler = FileDownloader(),
                mediaClient = ServiceProvider.getMediaClient(),
                folderClient = ServiceProvider.getFolderClient(),
            )
        return FolderLinksViewModel(
            repository = repository,
            maxSelectableItemsCount = ServiceProvider.getCustomization().maxSelectableItemsCount,
            multiselectEnabled = multiselectEnabled,
            entriesCountLimit = entriesCountLimit,
        )
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        super.onCreateOptionsMenu(menu, inflater)
        // setHasOptionsMenu(true) is always called, but items are inflated only when menuEnabled
        // is true.
        if (menuEnabled) {
            inflater.inflate(R.menu.menu_shared_items, menu)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentFolderLinksBinding.inflate(inflater, container, false)
        setHasOptionsMenu(true)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // Starts multiselect with no folder selected and consumes the event.
            R.id.menuid_enter_multiselect -> {
                emitFolderSelection(null)
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    /**
     * The item is absent when the menu was not inflated, hence the null-safe call. It is shown
     * only when render found selectable entries and multiselect is enabled.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val menuItem = menu.findItem(R.id.menuid_enter_multiselect)
        menuItem?.let {
            it.isVisible = hasSelectableEntries && multiselectEnabled
        }
    }

    override fun onResume() {
        super.onResume()
        // Requests fresh data on every resume; onStart has already wired up the subject by then.
        subject.onNext(Intent2.Reload)
    }

    override fun onStart() {
        super.onStart()
        // A new subject is needed because onStop completed the previous one, and a completed
        // subject delivers nothing more.
        subject = PublishSubject.create<Intent2>()
        // The provider returns the instance stored for this fragment if one exists, so
        // createViewModel runs only when none does.
        viewModel =
            ViewModelProviders.of(
                this,
                ViewModelFactories.viewModelFactory { createViewModel() },
            ).get(FolderLinksViewModel::class.java)
        // distinctUntilChanged drops a state equal to the previous one, so render does not redraw
        // an unchanged screen.
        disposable.add(
            viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render),
        )
        disposable.add(
            viewModel.getEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::renderEvent),
        )
        // ignoreElements completes without emitting only when the subject completes. takeUntil
        // therefore drops the network subscription at onStop instead of feeding a finished
        // subject.
        networkStatus
            .statusObservable
            .map { Intent2.ConnectionChanged(it != NetworkStatus.DISCONNECTED) }
            .takeUntil(subject.ignoreElements().toObservable<Intent2>())
            .subscribe(subject)
        // The block pushes Init with the connection status read at the moment it runs.
        viewModel.processIntents(subject) {
            subject.onNext(Intent2.Init(isConnected()))
        }
    }

    override fun onStop() {
        super.onStop()
        // Completing the subject ends the view model's intent stream and, through takeUntil, the
        // network forwarding.
        subject.onComplete()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentFolderLinksBinding.bind(view)

        val layoutManager = LinearLayoutManager(context)
        // Without paging the listener stays null, so the scroll registration here and the reset in
        // render are both skipped.
        if (entriesLoadMoreEnabled) {
            scrollListener = LoadMoreScrollListener(layoutManager)
        }
        binding.folderLinksRecyclerview.apply {
            // Turning scrolling off only removes the overscroll effect; the list can still scroll.
            if (!scrollEnabled) {
                overScrollMode = View.OVER_SCROLL_NEVER
            }
            setLayoutManager(layoutManager)
            scrollListener?.let { addOnScrollListener(it) }
        }
        showEmptyPage()
        attachRecyclerView()
    }

    /**
     * Example: a connected, loaded state with no folders and the empty page enabled shows only the
     * empty page. A loading state with 5 folders shows the progress bar and updates the adapter,
     * but keeps the list hidden.
     */
    fun render(viewState: ViewState) {
        hideAllViews()
        // True only outside multiselect, after loading has finished, with at least one folder;
        // only then can the menu offer multiselect.
        val updateVisibleMenu =
            !viewState.isMultiselect &&
                !viewState.isLoading &&
                viewState.sharedFolders.isNotEmpty()
        if (hasSelectableEntries != updateVisibleMenu) {
            // this forces the whole menu to be reinflated
            hasSelectableEntries = updateVisibleMenu
            requireActivity().invalidateOptionsMenu()
        }
        actionModeManager.updateState(activity, viewState)
        // When offline, the menu and action mode are still updated first. The list and progress
        // bar stay hidden even if entries exist, and nothing is shown if the no-connection page is
        // disabled.
        if (!viewState.isConnected) {
            if (noConnectionPageEnabled) {
                binding.folderLinksNoConnection.root.visibility = View.VISIBLE
            }
            return
        }
        binding.folderLinksProgress.visibility =
            if (viewState.isLoading) View.VISIBLE else View.GONE
        // A load that starts from an empty list resets paging, so LoadMore can fire again for the
        // new data.
        if (viewState.isLoading && viewState.sharedFolders.isEmpty()) {
            scrollListener?.reset()
        }
        // With the empty page disabled, an empty loaded list still reaches the adapter, and the
        // RecyclerView stays hidden because the list is empty.
        if (viewState.sharedFolders.isEmpty() &&
            !viewState.isLoading &&
            emptyPageEnabled
        ) {
            binding.folderLinksEmpty.root.visibility = View.VISIBLE
        } else {
            handleRecyclerView(viewState)
            binding.folderLinksRecyclerview.visibility =
                if (viewState.isLoading || viewState.sharedFolders.isEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        }
    }

    /**
     * Effects are handled one at a time, apart from ViewState; the when covers all four effect
     * types.
     */
    fun renderEvent(event: Effect) {
        when (event) {
            is Effect.Error -> {
                showError(event.message)
            }

            is Effect.ShareLink -> {
                // Sharing uses the current activity, which may be null if the fragment is
                // detached.
                SecureLinkSharer().shareLink(activity, event.link)
            }

            is Effect.OpenFolder -> {
                openFolder(event.folder)
            }

            is Effect.TooMuchItemsSelected -> {
                showLimitMessage(event.messageKey, event.maxCount)
            }
        }
    }

    companion object {
        const val TAG_LOG = "FolderLinksFragment"

        /**
         * Keys for the creator's argument Bundle; each one pairs with a default below that applies
         * when the key is missing.
         */
        const val ARG_SCROLL_ENABLED = "ARG_SCROLL_ENABLED"
        const val ARG_EMPTY_PAGE_ENABLED = "ARG_EMPTY_PAGE_ENABLED"
        const val ARG_NO_CONNECTION_PAGE_ENABLED = "ARG_NO_CONNECTION_PAGE_ENABLED"
        const val ARG_MULTISELECT_ENABLED = "ARG_MULTISELECT_ENABLED"
        const val ARG_MENU_ENABLED = "ARG_MENU_ENABLED"
        const val ARG_ENTRIES_MENU_ENABLED = "ARG_ENTRIES_MENU_ENABLED"
        const val ARG_ENTRIES_LOAD_MORE_ENABLED = "ARG_ENTRIES_LOAD_MORE_ENABLED"
        const val ARG_ENTRIES_COUNT_LIMIT = "ARG_ENTRIES_COUNT_LIMIT"

        const val SCROLL_ENABLED_DEFAULT = true
        const val EMPTY_PAGE_ENABLED_DEFAULT = true
        const val NO_CONNECTION_PAGE_ENABLED_DEFAULT = true
        const val MULTISELECT_ENABLED_DEFAULT = true
        const val MENU_ENABLED_DEFAULT = true
        const val ENTRIES_MENU_ENABLED_DEFAULT = true
        const val ENTRIES_LOAD_MORE_ENABLED_DEFAULT = true
    }
}
