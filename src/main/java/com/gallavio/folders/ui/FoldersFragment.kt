package com.gallavio.folders.ui

import app.ui.binding.FragmentFoldersBinding
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import premium.PremiumTitleFormatter
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.Event
import com.gallavio.android.activities.AndroidPickItemsFromSource
import com.gallavio.android.activities.BasicFragment
import com.gallavio.android.activities.DragToSelectHelper
import com.gallavio.android.fragments.FabScrollListener
import com.gallavio.client.controller.BandwidthSaverController
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ErrorNotifier
import com.gallavio.client.controller.PreviewerOption
import com.gallavio.client.customization.Customization
import com.gallavio.dal.PremiumFeatureHookStatus
import com.gallavio.folders.AllFolders
import com.gallavio.folders.CreateFolder
import com.gallavio.folders.DeleteFiles
import com.gallavio.folders.EnterSearch
import com.gallavio.folders.ClearSelection
import com.gallavio.folders.Close
import com.gallavio.folders.FileClicked
import com.gallavio.folders.FileDeleter
import com.gallavio.folders.FileDownloader
import com.gallavio.folders.FileOpenRequested
import com.gallavio.folders.FileSelectionChanged
import com.gallavio.folders.FolderMenuOpened
import com.gallavio.folders.FolderOpenRequested
import com.gallavio.folders.FolderPathEntry
import com.gallavio.folders.FolderSelected
import com.gallavio.folders.FolderSelectionChanged
import com.gallavio.folders.FoldersViewAction
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.GoBack
import com.gallavio.folders.GoHome
import com.gallavio.folders.NamedFolder
import com.gallavio.folders.Refresh
import com.gallavio.folders.RefreshRequested
import com.gallavio.folders.SearchFoldersRepository
import com.gallavio.folders.SelectAll
import com.gallavio.folders.SelectFile
import com.gallavio.folders.SelectPathEntry
import com.gallavio.folders.SyncFiles
import com.gallavio.systeminformation.model.SystemInformation
import com.gallavio.util.NonFatalError
import com.gallavio.util.RxUtils
import com.gallavio.util.StringUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.display.BaseScreen
import app.display.ScreenNavigator
import app.display.ScrollableScreen
import upload.UploadAction
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import widget.BackPressHandler
import analytics.AnalyticsManager
import fab.FabAttachable
import app.family.SessionMonitor
import app.localization.MessageResolver
import app.factory.ServiceProvider
import app.network2.NetworkStatusObserver
import schedulers.MainThreadScheduler
import app.securelink.SecureLinkSharer
import app.navigation.Launcher
import secureshare.SecureShareFolderFeatureCompat
import app.plugins.SourceManager
import app.folder2.FolderCreateDialog
import app.folder2.SourcePicker
import uk.co.markormesher.android_fab.FloatingActionButton
import app.share.LinkShareLauncher
import app.dialog.DialogHelper
import app.dialog.PlatformLocator
import app.viewmodel.ViewModelFactories

/** Folders screen. */
class FoldersFragment :
    BasicFragment(),
    FabAttachable,
    BackPressHandler,
    ScrollableScreen,
    SessionMonitor {

    /**
     * Starts with FeatureNotSupported so premiumStatus holds a defined value before the stream
     * emits, and distinctUntilChanged drops repeated statuses. The subscriber only assigns the
     * field, so a new status shows in the menu the next time onPrepareOptionsMenu runs.
     */
    private fun observePremiumStatus() {
        secureShareFolderFeatureCompat
            .observeHookStatus()
            .startWithItem(PremiumFeatureHookStatus.FeatureNotSupported)
            .distinctUntilChanged()
            .observeOn(MainThreadScheduler.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                premiumStatus = it
            }, RxUtils.logError)
    }

    private fun initRecyclerViewAdapter() {
        // Builds an adapter with no entries and no-op click handlers so the lateinit
        // currentAdapter is set before bindRecyclerView reads currentAdapter.entries. The first
        // state with any entries differs from this empty list and triggers recreateAdapter.
        currentAdapter = SelectableFoldersAdapter(
            entries = emptyList(),
            context = requireContext(),
            itemClickHandler = { },
            folderClickHandler = { },
            folderEntryMenuCallback = selectionCallback,
            fileEntryMenuCallback = itemCallback,
            customization = customization,
            localization = localization,
            itemImageHelper = ServiceProvider.getItemImageHelper(requireContext()),
            secureShareFolderFeatureCompat = secureShareFolderFeatureCompat,
        )
    }

    /**
     * Runs as the callback of processIntents in onStart. With EXTRA_ROOT_FOLDER_ID present (set by
     * newInstance) the view model gets FolderMenuOpened for that id; otherwise it gets
     * RefreshRequested.
     */
    private fun dispatchRootFolderIntent() {
        val rootFolderId = arguments?.getString("EXTRA_ROOT_FOLDER_ID")
        if (rootFolderId != null) {
            intents.onNext(FolderMenuOpened(rootFolderId))
        } else {
            intents.onNext(RefreshRequested)
        }
    }

    private fun setupFab(fab: FloatingActionButton, fragment: FoldersFragment) {
        fab.show()
        fab.setOnClickListener {
            fragment.showAddBottomSheet()
        }
        fragment.attachFabScrollHelper(fab)
    }

    /**
     * While a selection exists, a tap is sent to the view model as FileOpenRequested instead of
     * opening the player. parentFolderId comes from the current path guid parsed as a Long; a
     * missing or non-numeric guid gives 0.
     */
    fun openItemPreview(itemGuid: String, mediaType: String, parentFolderId: Long) {
        if (currentState?.hasSelection == true) {
            intents.onNext(FileOpenRequested(itemGuid, mediaType))
        } else {
            itemPlayer.play(itemGuid, mediaType, PreviewerOption(true, parentFolderId), this)
        }
    }

    /**
     * During selection a folder tap becomes FolderOpenRequested; otherwise it navigates and logs
     * the open event.
     */
    private fun openFolder(folder: FolderPathEntry) {
        if (currentState?.hasSelection == true) {
            intents.onNext(FolderOpenRequested(folder.guid))
        } else {
            intents.onNext(SelectPathEntry(folder))
            AnalyticsManager.monitor.logEvent(Event.FOLDERS_ITEM_OPEN)
        }
    }

    /**
     * The click and selection lambdas capture this state. The per-entry menu callbacks are passed
     * as null while a selection exists, so those menus are off in that mode. The drag helper is
     * attached again because its listener holds the adapter instance.
     */
    private fun recreateAdapter(state: FoldersViewState) {
        currentAdapter = SelectableFoldersAdapter(
            entries = state.entries,
            context = requireContext(),
            itemClickHandler = { item ->
                openItemPreview(item.guid, item.mediaType, state.currentPath.guid()?.toLongOrNull() ?: 0L)
            },
            folderClickHandler = { selectedFolder ->
                openFolder(FolderPathEntry(selectedFolder.name, selectedFolder.folderId, selectedFolder.isShared))
            },
            folderEntryMenuCallback = if (state.hasSelection) null else selectionCallback,
            fileEntryMenuCallback = if (state.hasSelection) null else itemCallback,
            customization = customization,
            localization = localization,
            itemImageHelper = ServiceProvider.getItemImageHelper(requireContext()),
            secureShareFolderFeatureCompat = secureShareFolderFeatureCompat,
            itemLongClickHandler = { item, position ->
                selectItem(item, position)
            },
            folderLongClickHandler = { item, position ->
                selectFolder(item, position)
            },
            isFileSelected = { it.guid in state.selectedFilesGuids },
            isFolderSelected = { it.folderId in state.selectedFolderGuids },
        )

        binding.foldersRecyclerview.adapter = currentAdapter
        setupDragToSelect(binding.foldersRecyclerview, currentAdapter)
    }

    /**
     * render calls this first and then shows exactly the view the new state needs, so no view from
     * the previous state stays visible.
     */
    private fun hideStateViews() {
        binding.foldersRecyclerview.visibility = false.getVisibility()
        binding.foldersSpinner.visibility = false.getVisibility()
        binding.folderEmptySubfolderView.visibility = false.getVisibility()
        binding.folderEmptyRootView.root.visibility = false.getVisibility()
        binding.folderNoConnectionView.root.visibility = false.getVisibility()
    }

    private fun setupDragToSelect(recyclerView: RecyclerView, adapter: SelectableFoldersAdapter) {
        dragSelectHelper = DragToSelectHelper().also { helper ->
            helper.attach(DragSelectionListener(adapter, this), recyclerView, requireContext())
        }
    }

    /**
     * Property initializers run in declaration order. selectionCallback below reads
     * displayManager, localization and navigationManager during construction, which works only
     * because the lazies behind those getters are declared above it.
     */
    private val networkStatusObserver = NetworkStatusObserver.getInstance()

    private val actionModeManagerLazy by lazy {
        ActionModeManagerFactory(this)()
    }

    private val customizationLazy by lazy {
        ServiceProvider.getCustomization()
    }

    private val localizationLazy by lazy {
        ServiceProvider.getLocalization()
    }

    private val dialogManagerLazy by lazy {
        PlatformLocator.getDialogs()
    }

    private val refreshablePluginManagerLazy by lazy {
        ServiceProvider.getRefreshablePluginManager()
    }

    private val displayManagerLazy by lazy {
        ServiceProvider.getDisplayManager()
    }

    private val bandwidthSaverLazy by lazy {
        ServiceProvider.getBandwidthSaverController()
    }

    private val navigationManagerLazy by lazy {
        ServiceProvider.getNavigationManager()
    }

    private val secureShareFolderFeatureCompatLazy by lazy {
        ServiceProvider.getSecureShareFolderFeatureCompat()
    }

    private val systemInformationLazy by lazy {
        Controller.getInstance().systemInformation
    }

    private val actionModeManager: ActionModeController get() = actionModeManagerLazy

    private val customization: Customization get() = customizationLazy

    internal val localization: MessageResolver get() = localizationLazy

    private val dialogManager: DialogHelper get() = dialogManagerLazy

    private val displayManager: ScreenNavigator get() = displayManagerLazy

    private val bandwidthSaverController: BandwidthSaverController get() = bandwidthSaverLazy

    private val navigationManager: Launcher get() = navigationManagerLazy

    private val secureShareFolderFeatureCompat: SecureShareFolderFeatureCompat get() = secureShareFolderFeatureCompatLazy

    private val systemInformation: SystemInformation get() = systemInformationLazy

    internal val sourceManager: SourceManager get() = refreshablePluginManagerLazy

    private val currentState: FoldersViewState?
        get() = viewModel.getCurrentState()

    lateinit var intents: PublishSubject<FoldersViewAction>

    private lateinit var currentAdapter: SelectableFoldersAdapter

    internal lateinit var viewModel: FoldersViewModel

    private var fab: FloatingActionButton? = null

    private var fabAttachment: FabScrollListener? = null

    private var dragSelectHelper: DragToSelectHelper? = null

    private var menuState: FolderMenuState = FolderMenuState()

    private var breadcrumbsController: FolderBreadcrumbsController? = null

    /** Controls premium features availability. */
    private var premiumStatus: PremiumFeatureHookStatus = PremiumFeatureHookStatus.FeatureNotSupported

    private val itemPlayer = ServiceProvider.getItemPlayer()

    private var _binding: FragmentFoldersBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; any other access throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    /** Folder, files currently selected. */
    internal var selectedItems = setOf<String>()

    private val selectionCallback: FolderEntryBaseMenuCallback =
        FoldersFolderEntryMenuCallback(this, { activity }, displayManager, localization, navigationManager)

    private val itemCallback = ItemActionCallback(this)

    /**
     * Activity result launchers must be registered before the fragment reaches CREATED, which is
     * why both are property initializers and not set up in a lifecycle method.
     */
    private val pickItemsLauncher =
        registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), ActivityPickResultCallback(this))

    private val folderPickerLauncher =
        registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), FolderPathResultCallback(this))

    /**
     * The scroll listener is created once and reused on later calls, then attached to the current
     * recycler view. The lambda reports whether an action mode is open.
     */
    private fun attachFabScrollHelper(fab: FloatingActionButton) {
        if (fabAttachment == null) {
            fabAttachment = FabScrollListener(fab) {
                actionModeManager.actionMode != null
            }
        }
        fabAttachment?.attach(binding.foldersRecyclerview)
    }

    /**
     * The detailed message is used only when both limits are non-zero; if either is 0 the generic
     * text is shown. Example: a delete limit of 500 and a move limit of 200 put "500" and "200"
     * into the two placeholders.
     */
    private fun getSelectionLimitMessage(): String {
        val maxFolderMoveUpdates = systemInformation.getFoldersMoveUpdatesLimit()
        val maxFolderUpdates = systemInformation.getFoldersSoftDeleteUpdatesLimit()
        return if (maxFolderMoveUpdates != 0L && maxFolderUpdates != 0L) {
            localization.getString("folder_something_went_select_less_items_with_limits")
                .replace(FOLDER_DELETE_LIMIT_PLACEHOLDER, maxFolderUpdates.toString())
                .replace(FOLDER_MOVE_LIMIT_PLACEHOLDER, maxFolderMoveUpdates.toString())
        } else {
            localization.getString("folder_something_went_select_less_items")
        }
    }

    /**
     * A feature that can be activated through the promoted plan counts as active, so the
     * secure-share items still appear; onPrepareOptionsMenu then changes their title.
     */
    private fun isPremiumFeatureActive(): Boolean = premiumStatus == PremiumFeatureHookStatus.FeatureActive ||
        premiumStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan

    private fun showDeleteLinkConfirmation(folderName: String, callback: () -> Unit) {
        if (!isConnectionAvailable()) {
            return
        }

        val message =
            localization
                .getString("delete_folder_link_dialog_confirm_message")
                .replace(FOLDER_NAME_PLACEHOLDER, folderName)

        PlatformLocator.getDialogs().createConfirmObservable(
            activity,
            null,
            message,
            localization.getString("delete_folder_link_dialog_ok"),
            { callback.invoke() },
            localization.getString("delete_folder_link_dialog_cancel"),
            null
        )
    }

    /**
     * Both getters return null when the view model has no state yet, and callers treat that as
     * nothing to act on.
     */
    private fun getSelectedGuids() = currentState?.selectedFilesGuids

    private fun getSelectedFolderGuids() = currentState?.selectedFolderGuids

    private fun showItemPickerDialog() {
        if (!isConnectionAvailable()) {
            return
        }

        // map is used for its side effect: each source the picker emits launches the pick screen,
        // with the emitted bundle as extras.
        SourcePicker(dialogManager, localization, sourceManager)
            .displaySourceSelection(containerActivity)
            .map {
                val intent = Intent(context, AndroidPickItemsFromSource::class.java).putExtras(it)
                pickItemsLauncher.launch(intent)
            }
            .subscribe()
    }

    /**
     * Returns null and shows nothing when the fragment is not attached to an activity.
     */
    private fun showCreateFolderDialog() =
        activity?.run {
            FolderCreateDialog()
                .showCreateFolderDialog(this) {
                    intents.onNext(NamedFolder(it))
                }
        }

    private fun showDeleteFolderDialog() {
        if (!isConnectionAvailable()) {
            return
        }

        PlatformLocator.getDialogs().createConfirmObservable(
            activity,
            localization.getString("open_item_trash_title_single_folder"),
            localization.getQuantityString("item_trash_expire_message", systemInformation.trashExpireTimeInDays.toInt()),
            localization.getString("open_item_trash_confirm"),
            { intents.onNext(GoBack)
            },
            localization.getString("open_item_trash_cancel"),
            null
        )
    }

    private fun handleDeleteLinkFolder() {
        val folderName = currentState?.currentPath?.name() ?: return
        showDeleteLinkConfirmation(folderName) {
            intents.onNext(Refresh)
        }
    }

    private fun enterMultiSelect() = intents.onNext(Close)

    private fun showErrorMessage(errorCode: String) {
        // Without a current state no message is shown. Known server error codes map to specific
        // texts, and any other code falls back to the generic retry text.
        currentState ?: return

        val errorMessage = when (errorCode) {
            "FOL-1015" -> localization.getString("folder_max_depth_error_message")
            "FOL-1035" -> localization.getString("folder_max_number_error_message")
            "FOL-1036" -> getSelectionLimitMessage()
            else -> localization.getString("folder_something_went_wrong_please_try_again")
        }
        displayManager.showMessage(errorMessage)
    }

    fun showTrashItemDialog(item: FoldersViewRepository.FileEntry) {
        if (!isConnectionAvailable()) {
            return
        }

        PlatformLocator.getDialogs().createConfirmObservable(
            activity,
            localization.getString("open_item_trash_title"),
            localization.getQuantityString("item_trash_expire_message", systemInformation.trashExpireTimeInDays.toInt()),
            localization.getString("open_item_trash_confirm"),
            { intents.onNext(SelectFile(item.guid)) },
            localization.getString("open_item_trash_cancel"),
            null
        )
    }

    fun showRenameItemDialog(item: FoldersViewRepository.FileEntry) {
        if (!isConnectionAvailable()) {
            return
        }

        // The extension is split off so the user edits only the base name.
        val name = StringUtil.stripLastExtension(item.name)
        val ext = StringUtil.getFileExtension(item.name)

        PlatformLocator.getDialogs().showCheckboxActivityDialog(
            activity,
            localization.getString("rename_item_dialog_title"),
            name,
            false,
            localization.getString("rename_item_dialog_ok"),
            { s ->
                val inputName = s.trim()
                if (inputName.isEmpty()) {
                    displayManager.showMessage(
                        localization.getString("rename_item_dialog_empty_name")
                    )
                } else {
                    // The original extension is appended again. Example: "photo.jpg" renamed to
                    // "beach" becomes "beach.jpg". A name with no extension is sent as typed,
                    // after trimming.
                    val newName = if (!ext.isNullOrEmpty()) "$inputName.$ext" else inputName
                    intents.onNext(FileClicked(item.guid, newName, item.mediaType))
                }
            },
            localization.getString("rename_item_dialog_cancel"),
            null
        )
    }

    fun checkBandwidthForItems(guids: Set<String>) {
        if (!isConnectionAvailable()) {
            return
        }

        // This is the largest single file size among all file entries in the current view, not
        // only the selected ones. It is 0 when there is no state or there are no files.
        val maxTotalSize = (
            currentState?.entries
                ?.filterIsInstance<FoldersViewRepository.FileEntry>()
                ?.maxOfOrNull { it.size }
                ?: 0L
        )

        bandwidthSaverController.runTransferDefault(
            activity as BaseScreen,
            object : BandwidthSaverController.TransferCallback {
                override fun setResult(bwsCheckWasNeeded: Boolean) {
                    // The flag sent with SyncFiles is the inverse of whether the bandwidth check
                    // was needed.
                    intents.onNext(SyncFiles(guids, !bwsCheckWasNeeded))
                }

                // Strict comparison. Example: with a 10 MB largest file, allowBytes(5 MB) is true
                // and allowBytes(10 MB) is false.
                override fun allowBytes(size: Long): Boolean = (maxTotalSize > size)
            },
            true,
            false,
            false
        )
    }

    private fun updateOptionsMenu(state: FoldersViewState) {
        val newMenuState = buildMenuState(state)

        // The menu is invalidated only when the computed menu state differs by equals, which
        // avoids redrawing the menu on every render.
        if (menuState != newMenuState) {
            menuState = newMenuState
            activity?.invalidateOptionsMenu()
        }
    }

    fun showMoveFolderPicker(items: Set<String>) {
        if (!isConnectionAvailable()) {
            return
        }

        // Kept so the set survives the picker round trip; onSaveInstanceState also writes it.
        selectedItems = items

        val intent = Intent(context, FoldersPickerScreen::class.java).putExtra(
            "EXTRA_CONFIGURATION",
            FoldersPickerScreen.FolderPickerConfiguration(
                titleKey = "folder_picker_title_move",
                mainActionKey = "folder_picker_action_move"
            )
        )
        folderPickerLauncher.launch(intent)
    }

    fun showTrashSelectedDialog() {
        if (!isConnectionAvailable()) {
            return
        }

        // The single-folder title is used only when exactly one folder and no files are selected.
        // A null set counts as size 0.
        val labelKey = if ((getSelectedFolderGuids()?.size ?: 0) == 1 && (getSelectedGuids()?.size ?: 0) == 0) {
            "open_item_trash_title_single_folder"
        } else {
            "open_item_trash_title"
        }

        PlatformLocator.getDialogs().createConfirmObservable(
            activity,
            localization.getString(labelKey),
            localization.getQuantityString("item_trash_expire_message", systemInformation.trashExpireTimeInDays.toInt()),
            localization.getString("open_item_trash_confirm"),
            { intents.onNext(GoHome) },
            localization.getString("open_item_trash_cancel"),
            null
        )
    }

    fun downloadSelected() {
        getSelectedGuids()?.let {
            checkBandwidthForItems(it)
        }
    }

    fun moveSelected() {
        getSelectedGuids()?.let {
            showMoveFolderPicker(it)
        }
    }

    fun processSelectedItems() {
        getSelectedGuids()?.let {
            processItems(it)
        }
    }

    /**
     * Selected files take priority. Folders are shared only when no file is selected, and then
     * only the first folder in iteration order.
     */
    fun shareSelected() {
        val context = context ?: return
        val fileGuids = getSelectedGuids()
        val folderGuids = getSelectedFolderGuids()
        if (!fileGuids.isNullOrEmpty()) {
            LinkShareLauncher(context, Controller.getInstance()).shareLinks(fileGuids.toList())
        } else if (!folderGuids.isNullOrEmpty()) {
            val folderGuid = folderGuids.elementAtOrNull(0) ?: return
            intents.onNext(FolderSelected(folderGuid))
        }
    }

    private fun openFolderShareOptions() {
        if (!isConnectionAvailable()) {
            return
        }

        val folderPath = currentState?.currentPath ?: return
        val folderId = folderPath.guid() ?: return

        val folderName = folderPath.name() ?: return
        selectionCallback.openSecureLinkScreen(folderId, folderName, true)
    }

    fun processItems(items: Set<String>) {
        if (!isConnectionAvailable()) {
            return
        }

        intents.onNext(DeleteFiles(items))
    }

    private fun showRenameFolderDialog() {
        if (!isConnectionAvailable()) {
            return
        }

        PlatformLocator.getDialogs().showCheckboxActivityDialog(
            activity,
            localization.getString("rename_folder_dialog_title"),
            breadcrumbsController?.getPath()?.name(),
            false,
            localization.getString("rename_folder_dialog_ok"),
            { s ->
                val inputName = s.trim()
                if (inputName.isEmpty()) {
                    displayManager.showMessage(
                        localization.getString("rename_folder_dialog_empty_name")
                    )
                } else {
                    intents.onNext(CreateFolder(inputName))
                }
            },
            localization.getString("rename_folder_dialog_cancel"),
            null
        )
    }

    private fun openSearch() {
        // Does nothing when there is no state or the current path has no guid.
        val currentFolderGuid = viewModel.getCurrentState()?.currentPath?.guid() ?: return
        val args =
            Bundle().apply {
                putString("EXTRA_FOLDER_ID", currentFolderGuid)
            }
        Controller.getInstance().connectionProvider.openScreen(Controller.ScreenID.FOLDERS_SEARCH_SCREEN, args)
    }

    private fun shareFolderLink() {
        if (!isConnectionAvailable()) {
            return
        }

        intents.onNext(EnterSearch)
    }

    /**
     * Back goes up to the parent folder whenever the state reports canNavigateUp; with no state this is false.
     */
    private fun isMultiSelectActive() = viewModel.getCurrentState()?.canNavigateUp ?: false

    private fun isConnectionAvailable(): Boolean = displayManager
        .canHandleIntent(activity, localization.getString("no_connection_toast"))

    private fun showEmptyRootState() {
        binding.folderEmptyRootView.titleLabel.text = localization.getString("root_folder_view_empty_page_title")
        binding.folderEmptyRootView.placeholderLabel.text = localization.getString("root_folder_view_empty_page_text")
        binding.folderEmptyRootView.image.setImageResource(R.drawable.ill_it_empty_box)
    }

    private fun attachFastScroller() {
        UploadAction(binding.foldersRecyclerview).run()
    }

    override fun attachToFloatingActionButton(fab: FloatingActionButton) {
        this.fab = fab
        // Posted to the button's message queue so setup runs after this call returns, not inside
        // attach.
        fab.post { setupFab(fab, this) }
    }

    private fun showAddBottomSheet() {
        val dialog = BottomSheetDialog(requireContext(), R.style.ThemeOverlay_Gallavio_FabBottomSheetDialog)
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.lay_bottom_sheet_folders, null)
        view.findViewById<RelativeLayout>(R.id.menu_add_to_folder_layout).setOnClickListener {
            showItemPickerDialog()
            dialog.dismiss()
        }
        view.findViewById<RelativeLayout>(R.id.menu_create_folder_layout).setOnClickListener {
            showCreateFolderDialog()
            dialog.dismiss()
        }
        dialog.setContentView(view)
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.show()
    }

    /**
     * Order matters: the FAB gets the back press first, then selection mode. Returning false lets
     * the host handle back.
     */
    override fun onBackPressed(): Boolean {
        fab?.let {
            if (it.isSpeedDialMenuOpen) {
                it.closeSpeedDialMenu()
                return true
            }
        }
        if (isMultiSelectActive()) {
            intents.onNext(AllFolders)
            return true
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears any items the superclass or an earlier pass added, so menu_folders is not
        // inflated twice.
        menu.clear()
        inflater.inflate(R.menu.menu_folders, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
        setHasOptionsMenu(true)
        _binding = FragmentFoldersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops view references once the view is gone; the fragment can outlive its view.
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuid_create_folder -> {
                showCreateFolderDialog()
                true
            }
            R.id.menuid_rename_folder -> {
                showRenameFolderDialog()
                true
            }
            R.id.menuid_delete_folder -> {
                showDeleteFolderDialog()
                true
            }
            R.id.menuid_search -> {
                openSearch()
                true
            }
            R.id.menuid_enter_multiselect -> {
                enterMultiSelect()
                true
            }
            R.id.menuid_share_link_folder -> {
                shareFolderLink()
                true
            }
            R.id.menuid_delete_link_folder -> {
                handleDeleteLinkFolder()
                true
            }
            R.id.menuid_share_link_folder_with_options -> {
                openFolderShareOptions()
                true
            }
            R.id.menuid_share_manage_link_folder_with_options -> {
                openFolderShareOptions()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * This is called when the menus are about to be drawn. The state is used to refresh menu
     * visibility.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.menuid_search)?.run {
            // Every item reads menuState; a findItem that returns null is skipped.
            isVisible = menuState.searchFolder
        }
        menu.findItem(R.id.menuid_create_folder)?.run {
            isVisible = menuState.createFolder
        }
        menu.findItem(R.id.menuid_delete_folder)?.run {
            isVisible = menuState.deleteFolder
        }
        menu.findItem(R.id.menuid_rename_folder)?.run {
            isVisible = menuState.renameFolder
        }
        menu.findItem(R.id.menuid_enter_multiselect)?.run {
            isVisible = menuState.enterMultiselect
        }
        menu.findItem(R.id.menuid_enter_multiselect)?.run {
            // 1 and 0 match MenuItem.SHOW_AS_ACTION_IF_ROOM and SHOW_AS_ACTION_NEVER. The icon
            // goes to the bar only in the cases buildMenuState allows, otherwise into the
            // overflow.
            setShowAsAction(if (menuState.enterMultiselectAsAction) MENU_SHOW_AS_ACTION else MENU_SHOW_IN_MORE)
        }
        menu.findItem(R.id.menuid_share_link_folder)?.run {
            isVisible = menuState.shareLinkFolder
        }
        menu.findItem(R.id.menuid_delete_link_folder)?.run {
            isVisible = menuState.deleteLinkFolder
        }
        menu.findItem(R.id.menuid_share_link_folder_with_options)?.run {
            // This item and the manage item below are exclusive through isSharedFolder: this one
            // is for a folder that is not shared yet, the other for a shared one.
            this.isVisible = menuState.shareLinkFolder && !menuState.isSharedFolder && isPremiumFeatureActive()
            if (premiumStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
                val shareSecureLink = localization.getString("common_share_link_securily")
                this.title = PremiumTitleFormatter.format(shareSecureLink, requireContext())
            }
        }

        menu.findItem(R.id.menuid_share_manage_link_folder_with_options)?.run {
            this.isVisible = menuState.shareLinkFolder && menuState.isSharedFolder && isPremiumFeatureActive()
            if (premiumStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
                val shareSecureLink = localization.getString("common_edit_link_securily")
                this.title = PremiumTitleFormatter.format(shareSecureLink, requireContext())
            }
        }
    }

    /**
     * Stash the current state.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Written before calling super so the entry is in the bundle the framework keeps.
        savedInstanceState.putStringArray(SELECTED_GUIDS, selectedItems.toTypedArray())
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // A new subject is created on every start because onStop completes the previous one, and a
        // completed PublishSubject delivers nothing further.
        intents = PublishSubject.create()

        viewModel =
            ViewModelProviders.of(this, ViewModelFactories.viewModelFactory { createViewModel() })
                .get(FoldersViewModel::class.java)

        // distinctUntilChanged skips rendering a state equal to the last one. States and effects
        // are delivered on the main thread because render touches views.
        disposable.add(
            viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(::render, ViewStateErrorHandler)
        )

        disposable.add(
            viewModel.getEffects()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(::renderEvent, EventErrorHandler)
        )

        // The callback sends the first intent; see dispatchRootFolderIntent.
        viewModel.processIntents(intents) {
            dispatchRootFolderIntent()
        }

        // Propagate network status to viewmodel
        networkStatusObserver
            .statusObservable
            .observeOn(MainThreadScheduler.mainThread())
            .map(NetworkStatusMapper)
            .takeUntil(intents.ignoreElements().toObservable<FoldersViewAction>())
            .subscribe(intents)

        // Connect bread-crumb intents with ViewModel
        breadcrumbsController = FolderBreadcrumbsController(binding.breadcrumbsView, hideRoot = true)
        // Only OpenFolder breadcrumb intents are forwarded, after mapping them to view model
        // actions.
        breadcrumbsController
            ?.getIntents()
            ?.ofType(FolderBreadcrumbsController.Intent.OpenFolder::class.java)
            ?.map(FolderStateMapper)
            ?.subscribe(intents)
    }

    override fun onStop() {
        super.onStop()

        // Ends this start cycle's intent stream; onStart builds a new one.
        intents.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binds to the view returned by onCreateView so binding refers to that same hierarchy.
        _binding = FragmentFoldersBinding.bind(view)

        binding.foldersRecyclerview.layoutManager = LinearLayoutManager(binding.foldersRecyclerview.context)

        // initRecyclerViewAdapter must run before the first render, which in onStart reads
        // currentAdapter. hideStateViews keeps everything hidden until a state arrives.
        showEmptyRootState()
        initRecyclerViewAdapter()
        hideStateViews()
        observePremiumStatus()
        attachFastScroller()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.getStringArray(SELECTED_GUIDS)?.let {
            // Restores the set written in onSaveInstanceState. Without a saved bundle the current
            // set is kept.
            selectedItems = it.toSet()
        }
    }

    fun render(state: FoldersViewState) {
        hideStateViews()
        actionModeManager.updateSelection(activity, state)
        updateOptionsMenu(state)

        // With no connection only the offline view is shown; the list, the spinner and the
        // breadcrumbs are not updated.
        if (!state.isConnected) {
            binding.folderNoConnectionView.root.visibility = true.getVisibility()
            return
        }

        if (state.isLoading) {
            binding.foldersSpinner.visibility = true.getVisibility()
        } else {
            // An empty list shows the root or subfolder empty view, and the recycler view is still
            // bound and made visible alongside it.
            if (state.entries.isEmpty()) {
                if (state.currentPath.isRootFolder()) {
                    binding.folderEmptyRootView.root.visibility = true.getVisibility()
                } else {
                    binding.folderEmptySubfolderView.visibility = true.getVisibility()
                }
                bindRecyclerView(state)
                binding.foldersRecyclerview.visibility = true.getVisibility()
            } else {
                bindRecyclerView(state)
                binding.foldersRecyclerview.visibility = true.getVisibility()
            }
        }

        breadcrumbsController?.setState(state.currentPath, state.hasSelection)
    }

    private fun bindRecyclerView(state: FoldersViewState) {
        // Check if the list of files has changed
        if (currentAdapter.entries != state.entries) {
            recreateAdapter(state)
        } else {
            currentAdapter.setSelectionOptions(
                state.hasSelection,
                foldersSelection = { folderId in state.selectedFolderGuids },
                filesSelection = { guid in state.selectedFilesGuids }
            )
        }
    }

    private fun selectItem(item: FoldersViewRepository.FileEntry, position: Int) {
        // The drag helper is told the position so a drag continues from this item.
        dragSelectHelper?.selectItem(position)
        intents.onNext(
            FileSelectionChanged(
                fileGuid = item.guid,
                mediaType = item.mediaType,
                selected = true
            )
        )
    }

    private fun selectFolder(folder: FoldersViewRepository.FolderEntry, position: Int) {
        dragSelectHelper?.selectItem(position)
        intents.onNext(FolderSelectionChanged(folderGuid = folder.folderId, selected = true))
    }

    internal fun renderEvent(event: FoldersViewModel.UiMessage) {
        when (event) {
            is FoldersViewModel.UiMessage.DisplayLink -> { SecureLinkSharer().shareLink(activity, event.shareLink) }
            is FoldersViewModel.UiMessage.Error -> {
                showErrorMessage(event.message)
                NonFatalError.create(TAG_LOG).recordException(event.throwable)
            }
            is FoldersViewModel.UiMessage.Success -> { ErrorNotifier.showErrorKey(event.message)
            }
            is FoldersViewModel.UiMessage.TooMuchItemsSelected -> {
                ErrorNotifier.showErrorCode(event.message, event.maxCount)
                // Detached so further dragging adds no items beyond the limit.
                dragSelectHelper?.detach()
            }
        }
    }

    override fun reportSessionToMonitor() {
        AnalyticsManager.monitor.logScreenView(containerActivity, ActivityName.FoldersScreen, null)
    }

    override fun resume() {
        super.resume()

        intents.onNext(SelectAll)
    }

    override fun scrollToTop() {
        intents.onNext(RefreshRequested)
    }

    /**
     * Example: a connected, loaded subfolder with entries gets create, rename, delete, search,
     * share-link and multiselect, with multiselect kept in the overflow. At root, rename, delete
     * and search are hidden and the multiselect icon can show in the bar.
     */
    private fun buildMenuState(state: FoldersViewState): FolderMenuState {
        val canCreateFolderInCurrentPath = state.isConnected && !state.isLoading

        // enter multiselection
        val isMultiSelectionEnabled =
            (
                state.isConnected &&
                    !state.hasSelection && !state.isLoading &&
                    state.entries.isNotEmpty()
                )

        val isMultiSelectionIconEnabled =
            state.isConnected &&
                !state.hasSelection && state.currentPath.isRootFolder() &&
                !state.isLoading &&
                state.entries.isNotEmpty()

        val canRenameFolderOrShowSearch = state.isConnected && !state.isLoading && !state.currentPath.isRootFolder()

        val canShareLinkOrDeleteCurrentFolder = state.isConnected && !state.isLoading && state.entries.isNotEmpty()

        val canShareLinkOrDeleteCurrentShared = state.isConnected && !state.isLoading && state.currentPath.isShared()

        val canShareLinkManageOrDeleteCurrentShared = state.isConnected && !state.isLoading && state.currentPath.isShared()
        return FolderMenuState(
            createFolder = canCreateFolderInCurrentPath,
            deleteFolder = canRenameFolderOrShowSearch,
            renameFolder = canRenameFolderOrShowSearch,
            searchFolder = canRenameFolderOrShowSearch,
            enterMultiselect = isMultiSelectionEnabled,
            enterMultiselectAsAction = isMultiSelectionIconEnabled,
            shareLinkFolder = canShareLinkOrDeleteCurrentFolder,
            isSharedFolder = canShareLinkOrDeleteCurrentShared,
            deleteLinkFolder = canShareLinkManageOrDeleteCurrentShared
        )
    }

    /**
     * true maps to VISIBLE and false to GONE, so hidden views take no layout space.
     */
    fun Boolean.getVisibility() = if (this) View.VISIBLE else View.GONE

    private fun createViewModel(): FoldersViewModel {
        val repository = FoldersViewRepository(
            searchProvider = SearchFoldersRepository(),
            fileDeleteHandler = FileDeleter(),
            fileDownloadHandler = FileDownloader(),
            mediaClient = ServiceProvider.getMediaClient(),
            folderClient = ServiceProvider.getFolderClient()
        )
        // The selection cap given to the view model comes from customization.
        val maxSelectedItems = ServiceProvider.getCustomization().maxSelectableItemsCount
        return FoldersViewModel(repository, maxSelectedItems)
    }

    companion object {
        private const val MENU_SHOW_AS_ACTION = 1
        private const val MENU_SHOW_IN_MORE = 0
        /**
         * The dollar sign is escaped so Kotlin keeps the literal placeholder text and does no
         * string interpolation.
         */
        private const val FOLDER_DELETE_LIMIT_PLACEHOLDER = "\${FOLDER_DELETE_LIMIT}"
        private const val FOLDER_MOVE_LIMIT_PLACEHOLDER = "\${FOLDER_MOVE_LIMIT}"
        const val TAG_LOG = "FoldersFragment"
        const val SELECTED_GUIDS = "selectedGuids"
        private const val FOLDER_NAME_PLACEHOLDER = "\${FOLDER_NAME}"
        /**
         * Passes the root folder id that dispatchRootFolderIntent reads when the intent stream
         * starts.
         */
        fun newInstance(rootFolderId: String): FoldersFragment =
            FoldersFragment().apply {
                arguments =
                    Bundle().apply {
                        putString("EXTRA_ROOT_FOLDER_ID", rootFolderId)
                    }
            }
    }
}
