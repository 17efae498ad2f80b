/*
 * Shows a list of shared media links in a model-view-intent loop. User actions, lifecycle events
 * and network changes are sent as Intent2 values into a PublishSubject that DorleVanViewModel
 * consumes. The view model answers with ViewState objects, which are rendered on the main thread,
 * and with one-off Effect values, which become messages or navigation. Fragment arguments switch
 * on or off scrolling, paging, menus, multiselect and the empty and no-connection pages; each is
 * read once and cached. The subject and its subscriptions are built in onStart and the subject is
 * completed in onStop, while the view binding lives only between onCreateView and onDestroyView.
 */
package com.gallavio.dorlevan.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import app.display.ScreenNavigator
import app.dialog.DialogHelper
import app.divider.DividerHelper
import app.factory.ServiceProvider
import app.list.EndlessScrollListener
import app.localization.MessageResolver
import app.network2.NetworkStatusObserver
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.ui.binding.SharedLinksBinding2
import app.viewmodel.ViewModelFactories
import app.callback.Callback
import com.ethiotelecom.androidsync.R
import com.gallavio.android.activities.BasicFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ErrorNotifier
import com.gallavio.client.share.intent.impl.ShareLauncher
import com.gallavio.media.ui.MediaSharedLinkScreen
import com.gallavio.dorlevan.model.MediaSharedLink
import io.reactivex.rxjava3.subjects.PublishSubject
import dorlevan.DorleVanViewModel
import com.gallavio.network.NetworkStatus

class SharedLinksFragment : BasicFragment() {
    /**
     * Each lazy keeps the service from its first access; the getters lower in the class expose
     * these under shorter names.
     */
    private val displayManagerLazy by lazy { ServiceProvider.getAppSettings() }
    private val dialogManagerLazy by lazy { ServiceProvider.getDialogManager() }
    private val localizationLazy by lazy { ServiceProvider.getSettings() }
    private val networkStatusLazy by lazy { NetworkStatusObserver.getInstance() }

    /**
     * A missing arguments bundle and a missing key both fall back to the companion default, and
     * every default is true.
     */
    private val scrollEnabledLazy by lazy { arguments?.getBoolean(ARG_SCROLL_ENABLED, SCROLL_ENABLED_DEFAULT) ?: SCROLL_ENABLED_DEFAULT }
    private val emptyPageEnabledLazy by lazy { arguments?.getBoolean(ARG_EMPTY_PAGE_ENABLED, EMPTY_PAGE_ENABLED_DEFAULT) ?: EMPTY_PAGE_ENABLED_DEFAULT }
    private val noConnectionPageEnabledLazy by lazy {
        arguments
            ?.getBoolean(ARG_NO_CONNECTION_PAGE_ENABLED, NO_CONNECTION_PAGE_ENABLED_DEFAULT)
            ?: NO_CONNECTION_PAGE_ENABLED_DEFAULT
    }
    private val multiselectEnabledLazy by lazy { arguments?.getBoolean(ARG_MULTISELECT_ENABLED, MULTISELECT_ENABLED_DEFAULT) ?: MULTISELECT_ENABLED_DEFAULT }
    private val menuEnabledLazy by lazy { arguments?.getBoolean(ARG_MENU_ENABLED, MENU_ENABLED_DEFAULT) ?: MENU_ENABLED_DEFAULT }
    private val entriesMenuEnabledLazy by lazy { arguments?.getBoolean(ARG_ENTRIES_MENU_ENABLED, ENTRIES_MENU_ENABLED_DEFAULT) ?: ENTRIES_MENU_ENABLED_DEFAULT }
    private val entriesLoadMoreEnabledLazy by lazy {
        arguments?.getBoolean(ARG_ENTRIES_LOAD_MORE_ENABLED, ENTRIES_LOAD_MORE_ENABLED_DEFAULT) ?: ENTRIES_LOAD_MORE_ENABLED_DEFAULT
    }
    /**
     * Unlike the flags, the limit has no default. Bundle.getInt returns 0 for an absent key, so
     * containsKey is checked first and null is passed to the view model instead.
     */
    private val entriesCountLimitLazy by lazy {
        arguments?.takeIf { it.containsKey(ARG_ENTRIES_COUNT_LIMIT) }?.getInt(ARG_ENTRIES_COUNT_LIMIT)
    }

    /**
     * Built on first render. Two of the lambdas send SelectNone, one sends SelectAll, and the last
     * passes its integer to confirmDelete as the item count for the dialog text.
     */
    private val actionModeManagerLazy by lazy {
        SelectionActionMode(
            localization,
            { subject.onNext(DorleVanViewModel.Intent2.SelectNone) },
            { subject.onNext(DorleVanViewModel.Intent2.SelectAll) },
            { subject.onNext(DorleVanViewModel.Intent2.SelectNone) },
            { confirmDelete(it) }
        )
    }
    /**
     * Created during construction, so it must stay below the lazy delegates. Initializers run top
     * to bottom, and displayManager and localization read those delegates right here. The activity
     * is passed as a lambda so it is read when a menu action runs and may be null once detached.
     */
    private val entryMenuCallback = EntryMenuCallback(
        displayManager,
        ServiceProvider.getDialogManager(),
        localization
    ) { activity }


    private val isEntriesLoadMoreEnabled get() = entriesLoadMoreEnabledLazy

    private val isEntriesMenuEnabled get() = entriesMenuEnabledLazy

    private val isMenuEnabled get() = menuEnabledLazy

    private val isMultiselectEnabled get() = multiselectEnabledLazy

    private val networkStatus get() = networkStatusLazy

    private val isNoConnectionPageEnabled get() = noConnectionPageEnabledLazy

    private val isScrollEnabled get() = scrollEnabledLazy

    private var _binding: SharedLinksBinding2? = null
    private lateinit var viewModel: DorleVanViewModel
    private var adapter: SharedLinksAdapter? = null
    private var loadMoreListener: EndlessScrollListener? = null
    /**
     * Cached result of the content test in render; it is compared there so the options menu is
     * invalidated only when the value flips.
     */
    private var hasContent = false

    /**
     * Replaced on every onStart. Touching it before the first onStart throws
     * UninitializedPropertyAccessException.
     */
    lateinit var subject: PublishSubject<DorleVanViewModel.Intent2>

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Inflation alone does not decide visibility; onPrepareOptionsMenu hides the multiselect
        // item again when there is nothing to select.
        if (isMenuEnabled) {
            inflater.inflate(R.menu.menu_shared_items, menu)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        this._binding = SharedLinksBinding2.inflate(inflater, container, false)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, the binding getter throws, so nothing may render until a new view exists.
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menuid_enter_multiselect) {
            // A null link enters multiselect with nothing preselected; a long press passes the
            // pressed link instead.
            emitSelection(null)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // findItem returns null when the menu was not inflated because the menu is disabled, and
        // then the safe call skips this block.
        menu.findItem(R.id.menuid_enter_multiselect)?.apply {
            isVisible = hasContent && isMultiselectEnabled
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume always follows onStart, so the subject exists and the view model is already
        // processing intents when Refresh is sent.
        subject.onNext(DorleVanViewModel.Intent2.Refresh)
    }

    override fun onStart() {
        super.onStart()

        // A fresh subject is needed because onStop completed the previous one, and a completed
        // PublishSubject drops every later onNext.
        this.subject = PublishSubject.create()

        // The factory block runs only when no view model exists yet for this fragment, so flag and
        // limit values from the first creation stay in effect across configuration changes.
        this.viewModel = ViewModelProviders.of(
            this,
            ViewModelFactories.viewModelFactory {
                val repository = ServiceProvider.getSharedLinksRepository()
                val shareLauncher = ShareLauncher(requireContext(), Controller.getInstance())
                val itemRetainThreshold = ServiceProvider.getCustomization().maxSelectableItemsCount
                DorleVanViewModel(
                    repository,
                    shareLauncher,
                    itemRetainThreshold,
                    isMultiselectEnabled,
                    entriesCountLimit
                )
            }
        ).get(DorleVanViewModel::class.java)

        // Equal consecutive states are skipped, and rendering is moved to the main thread because
        // it touches views.
        disposable.add(viewModel.getStates()
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { render(it) })

        // Effects are not deduplicated, so two equal effects in a row are both shown.
        disposable.add(viewModel.getEffects()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleEvent(it) })

        // Any status other than DISCONNECTED counts as connected. An error from this stream is
        // passed to subject.onError, which ends the intent stream until the next onStart.
        networkStatus.statusObservable
            .map { networkStatus ->
                DorleVanViewModel.Intent2.NetworkStatusChanged(
                    networkStatus != NetworkStatus.DISCONNECTED
                )
            }
            .subscribe({ subject.onNext(it) }, { subject.onError(it) })
            .let { disposable.add(it) }

        // The lambda sends Initialize with the connectivity that is current at the moment the view
        // model invokes it.
        viewModel.processIntents(subject) {
            subject.onNext(
                DorleVanViewModel.Intent2.Initialize(
                    isConnected = isConnected()
                )
            )
        }
    }

    override fun onStop() {
        super.onStop()
        // Intents sent after this point, for example from a late dialog callback, are dropped
        // until onStart creates a new subject.
        subject.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Replaces the binding inflated in onCreateView with one bound to the view returned from
        // it.
        _binding = SharedLinksBinding2.bind(view)
        val layoutManager = LinearLayoutManager(context)
        if (isEntriesLoadMoreEnabled) {
            // Paging is driven only by this listener. render resets it whenever a load starts with
            // an empty list, so paging starts again from the top after a refresh.
            loadMoreListener = object : EndlessScrollListener(
                layoutManager,
                ENTRIES_LOAD_MORE_TRESHHOLD
            ) {
                override fun onLoadMore() {
                    subject.onNext(DorleVanViewModel.Intent2.LoadMore)
                }
            }
        }
        with(binding.recyclerView) {
            if (!isScrollEnabled) {
                // This removes only the overscroll effect; the list itself can still scroll.
                overScrollMode = View.OVER_SCROLL_NEVER
            }
            this.layoutManager = layoutManager
            // On the first view this is null, because updateList creates the adapter later. After
            // the view is recreated, the existing adapter is attached again with its data.
            this.adapter = this@SharedLinksFragment.adapter
            loadMoreListener?.let { addOnScrollListener(it) }
        }
        // Only fills in the empty view's image and texts; render decides whether it is visible.
        showEmptyView()
        addDividers()
    }

    private fun addDividers() {
        DividerHelper(binding.recyclerView).attach()
    }

    fun confirmDelete(itemsCount: Int) {
        // When the connectivity check fails, no dialog is shown and nothing is deleted.
        if (!isConnectedOrShowToast()) return
        // Quantity strings are picked by itemsCount, so 1 and 5 links get their singular and
        // plural wording. Only the confirm action emits DeleteSelected, and cancel has no handler.
        dialogManager.createConfirmObservable(
            requireContext(),
            null,
            localization.getQuantityString(
                "delete_media_shared_links_dialog_confirm_message",
                itemsCount
            ),
            localization.getQuantityString(
                "delete_media_shared_links_dialog_remove",
                itemsCount
            ),
            { emitDeleteConfirmed() },
            localization.getString("delete_media_shared_links_dialog_cancel"),
            null
        )
    }

    private fun emitDeleteConfirmed() {
        subject.onNext(DorleVanViewModel.Intent2.DeleteSelected)
    }

    private fun emitRename(mediaSharedLink: MediaSharedLink, newName: String) {
        // The click callback from the adapter reports a link and a title, and both are forwarded
        // unchanged as LinkClicked.
        subject.onNext(DorleVanViewModel.Intent2.LinkClicked(mediaSharedLink, newName))
    }

    private fun emitSelection(mediaSharedLink: MediaSharedLink?) {
        subject.onNext(DorleVanViewModel.Intent2.EnterMultiselect(mediaSharedLink))
    }

    private fun handleEvent(event: DorleVanViewModel.Effect) {
        when (event) {
            is DorleVanViewModel.Effect.Error -> {
                showError(event.errorCode)
            }
            is DorleVanViewModel.Effect.OpenLink -> {
                openSharedLinkScreen(event.mediaSharedLink, event.title)
            }
            is DorleVanViewModel.Effect.TooMuchItemsSelected -> {
                showMaxCountMessage(event.messageKey, event.maxCount)
            }
            is DorleVanViewModel.Effect.DeleteSucceeded -> {
                showDeletedMessage(event.messageKey, event.deletedCount)
            }
        }
    }

    private fun invokeLinkAction(
        action: (MediaSharedLink) -> Unit,
        mediaSharedLink: MediaSharedLink
    ) {
        action.invoke(mediaSharedLink)
    }

    private fun isConnectedOrShowToast(): Boolean {
        return displayManager.canHandleIntent(
            activity,
            localization.getString("no_connection_toast")
        )
    }

    /**
     * Uses the same rule as the status stream in onStart, so Initialize and later
     * NetworkStatusChanged intents agree.
     */
    private fun isConnected(): Boolean {
        return networkStatus.status != NetworkStatus.DISCONNECTED
    }

    private fun openSharedLinkScreen(mediaSharedLink: MediaSharedLink, title: String) {
        val intent = MediaSharedLinkScreen.createIntent(requireContext(), mediaSharedLink, title)
        ServiceProvider.createActivityTracker().start(context, intent)
    }


    private fun showEmptyView() {
        binding.emptyView.apply {
            image.setImageResource(R.drawable.ic_attachment)
            titleLabel.text = resources.getString(R.string.shared_links_empty_view_title)
            placeholderLabel.text = resources.getString(R.string.shared_links_empty_view_description)
        }
    }

    /**
     * render starts from this all-hidden state and then reveals at most one of the four views.
     */
    private fun hideAllViews() {
        binding.noConnection.root.visibility = View.GONE
        binding.emptyView.root.visibility = View.GONE
        binding.recyclerView.visibility = View.GONE
        binding.progress.visibility = View.GONE
    }

    /**
     * Delete success and the selection limit message both go through ErrorNotifier with a message
     * key and a count.
     */
    private fun showDeletedMessage(messageKey: String, deletedCount: Int) {
        ErrorNotifier.showErrorCode(
            messageKey,
            deletedCount
        )
    }

    private fun showError(errorCode: String) {
        // Only the delete error code has its own text; every other code falls back to the generic
        // retry message.
        val message = when (errorCode) {
            "shared_link_delete_view_error_code" -> resources
                .getString(R.string.shared_links_delete_error_please_try_again)
            else -> resources
                .getString(R.string.shared_links_something_went_wrong_please_try_again)
        }
        displayManager.showMessage(message)
    }

    private fun showMaxCountMessage(messageKey: String, maxCount: Int) {
        ErrorNotifier.showErrorCode(
            messageKey,
            maxCount
        )
    }

    private fun render(viewState: DorleVanViewModel.ViewState) {
        hideAllViews()
        // Example: not in multiselect, not loading and with 3 links, this is true and the
        // multiselect menu item appears; entering multiselect makes it false and hides the item.
        val hasContent =
            !viewState.isMultiselect && !viewState.isLoading && viewState.dorleVan.isNotEmpty()
        if (this.hasContent != hasContent) {
            this.hasContent = hasContent
            requireActivity().invalidateOptionsMenu()
        }

        // Runs before the connectivity branch, so the action mode follows selection even while the
        // no-connection page is shown.
        actionModeManager.updateActionMode(activity, viewState)
        when {
            // When disconnected, the list stays hidden even if links are loaded, and with the
            // no-connection page disabled nothing is visible at all.
            !viewState.isConnected -> {
                if (isNoConnectionPageEnabled) {
                    binding.noConnection.root.visibility = View.VISIBLE
                }
            }
            else -> {
                // Trace: loading with no links shows only the progress view. Not loading with no
                // links shows the empty view, or nothing if the empty page is disabled. Any links
                // show the list.
                binding.progress.visibility =
                    if (viewState.isLoading && viewState.dorleVan.isEmpty()) View.VISIBLE else View.GONE
                if (viewState.isLoading && viewState.dorleVan.isEmpty()) {
                    loadMoreListener?.reset()
                }
                if (viewState.dorleVan.isEmpty() && !viewState.isLoading && isEmptyPageEnabled) {
                    binding.emptyView.root.visibility = View.VISIBLE
                } else {
                    updateList(viewState)
                }
            }
        }
    }

    private fun updateList(viewState: DorleVanViewModel.ViewState) {
        binding.recyclerView.visibility =
            if (viewState.dorleVan.isNotEmpty()) View.VISIBLE else View.GONE
        // Only touch the adapter when links, selection mode or selection changed
        if (adapter?.links != viewState.dorleVan || adapter?.isMultiselectEnabled != viewState.isMultiselect || adapter?.getSelectedLinks() != viewState.selectedLinks) {
            // While detached, context is null and this state is skipped; the next state that
            // passes the equality checks applies it.
            context?.let { context ->
                if (adapter == null) {
                    // The first state that reaches here creates the adapter, even with an empty
                    // list, because a null adapter never equals the state's values.
                    adapter = SharedLinksAdapter(
                        links = viewState.dorleVan,
                        context = context,
                        customization = ServiceProvider.getCustomization(),
                        localization = localization,
                        menuCallback = entryMenuCallback,
                        clickCallback = object : LinkCallback {
                            override fun onLinkTitle(link: MediaSharedLink, title: String) {
                                emitRename(link, title)
                            }
                        },
                        longClickCallback = when {
                            // Long press enters multiselect only when that feature is on;
                            // otherwise no long-click callback is given.
                            isMultiselectEnabled -> ::emitSelection
                            else -> null
                        }?.let { action -> Callback<MediaSharedLink> { invokeLinkAction(action, it) } },
                        itemImageHelper = ServiceProvider.getItemImageHelper(context),
                        secureShareStatus = ServiceProvider.getSecureLinksFeatureCompat(),
                        entriesMenuEnabled = isEntriesMenuEnabled
                    ).also {
                        // Attached here too, because onViewCreated may have set a null adapter
                        // before this one existed.
                        binding.recyclerView.adapter = it
                    }
                } else {
                    adapter?.updateLinks(
                        viewState.dorleVan,
                        viewState.isMultiselect,
                        viewState.selectedLinks
                    )
                }
            }
        }
    }

    val localization get() = localizationLazy

    private val actionModeManager get() = actionModeManagerLazy

    private val binding get() = _binding!!

    private val dialogManager get() = dialogManagerLazy

    val displayManager get() = displayManagerLazy

    private val isEmptyPageEnabled get() = emptyPageEnabledLazy

    private val entriesCountLimit get() = entriesCountLimitLazy

    companion object {
        const val ARG_EMPTY_PAGE_ENABLED = "ARG_EMPTY_PAGE_ENABLED"
        const val ARG_ENTRIES_COUNT_LIMIT = "ARG_ENTRIES_COUNT_LIMIT"
        const val ARG_ENTRIES_LOAD_MORE_ENABLED = "ARG_ENTRIES_LOAD_MORE_ENABLED"
        const val ARG_ENTRIES_MENU_ENABLED = "ARG_ENTRIES_MENU_ENABLED"
        const val ARG_MENU_ENABLED = "ARG_MENU_ENABLED"
        const val ARG_MULTISELECT_ENABLED = "ARG_MULTISELECT_ENABLED"
        const val ARG_NO_CONNECTION_PAGE_ENABLED = "ARG_NO_CONNECTION_PAGE_ENABLED"
        const val ARG_SCROLL_ENABLED = "ARG_SCROLL_ENABLED"

        const val EMPTY_PAGE_ENABLED_DEFAULT = true
        const val ENTRIES_MENU_ENABLED_DEFAULT = true
        const val ENTRIES_LOAD_MORE_ENABLED_DEFAULT = true
        const val MENU_ENABLED_DEFAULT = true
        const val MULTISELECT_ENABLED_DEFAULT = true
        const val NO_CONNECTION_PAGE_ENABLED_DEFAULT = true
        const val SCROLL_ENABLED_DEFAULT = true

        /**
         * Passed as the threshold argument of EndlessScrollListener in onViewCreated.
         */
        private const val ENTRIES_LOAD_MORE_TRESHHOLD = 20

        const val TAG_LOG = "SharedLinksFragment"
    }

    inner class EntryMenuCallback(
        displayManager: ScreenNavigator,
        dialogManager: DialogHelper,
        localization: MessageResolver,
        activityProvider: () -> Activity?
    ) : MediaLinkActionHandler(displayManager, dialogManager, localization, activityProvider) {

        /**
         * Per-item delete goes straight to the view model as DeleteLink and does not use
         * confirmDelete.
         */
        override fun performDelete(mediaSharedLinkToDelete: MediaSharedLink) {
            subject.onNext(DorleVanViewModel.Intent2.DeleteLink(mediaSharedLinkToDelete))
        }

        override fun performOpen(mediaSharedLink: MediaSharedLink) {
            // Opens the secure link screen in edit mode, with linkId widened to Long under
            // EXTRA_SET_ID.
            val screenData = Bundle().apply {
                putLong("EXTRA_SET_ID", mediaSharedLink.linkId.toLong())
                putBoolean("EXTRA_EDIT_MODE", true)
            }
            this@SharedLinksFragment.displayManager.openScreen(
                Controller.ScreenID.MEDIA_ITEMS_SECURE_LINK_SCREEN,
                screenData
            )
        }

        /**
         * Sharing is left to the view model, which was built with the ShareLauncher created in
         * onStart.
         */
        override fun performShare(mediaSharedLinkToShare: MediaSharedLink) {
            subject.onNext(DorleVanViewModel.Intent2.ShareLink(mediaSharedLinkToShare))
        }
    }
}
