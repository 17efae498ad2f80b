/*
 * Drives the sharing screen from a view model. onStart builds the view model, subscribes on the
 * main thread to its state stream (rendered) and its effect stream (turned into error toasts), and
 * passes it a subject of refresh intents. Each render sets the loading and empty placeholders,
 * then updates four sections: albums, sets, folders and links. Every section shows or hides
 * itself, wires its "more" button to a full screen, and embeds a preview child fragment the first
 * time it becomes active. The view binding is valid only between onCreateView and onDestroyView.
 */
package com.gallavio.ui.share

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.navigation.Launcher
import app.ui.binding.SharePageBinding
import app.view.clicks.clicks
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.Event
import com.gallavio.android.activities.BasicFragment
import com.gallavio.android.activities.SharedAlbumsScreen
import com.gallavio.android.activities.SharedSetsScreen
import com.gallavio.android.fragments.SharedAlbumsFragment
import com.gallavio.android.fragments.SharedSetsFragment
import com.gallavio.client.controller.ErrorNotifier
import com.gallavio.folders.ui.FolderLinksFragment
import com.gallavio.folders.ui.FolderLinksScreen
import com.gallavio.dorlevan.ui.DorleVanScreen
import com.gallavio.dorlevan.ui.SharedLinksFragment
import com.gallavio.share.ShareScreenViewModel
import com.gallavio.share.ShareScreenViewModel.Effect as ShareEffect
import com.gallavio.share.ShareScreenViewState
import com.gallavio.share.ShareScreenViewState.SharedSectionState
import com.gallavio.ui.family.FamilyActivity
import com.gallavio.util.AppLogger
import com.gallavio.util.RxUtils
import com.google.android.material.card.MaterialCardView
import analytics.AnalyticsManager
import app.factory.ServiceProvider
import intents.ShareIntent
import app.viewmodel.ViewModelFactories
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class ShareFragment : BasicFragment() {

    /**
     * Each of these four fields holds its section's embedded child once it has been added. A
     * non-null value means the child was already committed, so later renders skip adding another
     * one.
     */
    private var sharedAlbumsFragment: Fragment? = null
    private var sharedSetsFragment: Fragment? = null
    private var folderLinksFragment: Fragment? = null
    private var sharedLinksFragment: Fragment? = null

    /**
     * Set in onCreateView and nulled in onDestroyView, so the fragment keeps no views once its
     * view is destroyed.
     */
    private var binding: SharePageBinding? = null

    private lateinit var viewModel: ShareScreenViewModel
    /**
     * The fragment pushes Refresh intents into this subject, and the view model consumes it
     * through processIntents. onStart creates a new subject each time it runs.
     */
    private lateinit var intents: PublishSubject<ShareIntent>

    /**
     * Lazy, so the launcher is created on its first use by a click or a "more" button.
     */
    private val navigationManager: Launcher by lazy { ServiceProvider.createActivityTracker() }

    companion object {
        /**
         * Passed as ARG_ENTRIES_COUNT_LIMIT to every section child, so each section lists at most
         * 3 entries.
         */
        const val ENTRIES_COUNT_PER_SECTION_LIMIT = 3
        const val TAG_LOG = "ShareFragment"
    }

    /**
     * The !! throws if this is called while binding is null, that is before onCreateView or after
     * onDestroyView.
     */
    private fun getBinding(): SharePageBinding = binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        binding = SharePageBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        // A new subject on every start, so resume() and the view model's callback below both emit
        // into the current one.
        intents = PublishSubject.create()
        val factory = ViewModelFactories.viewModelFactory {
            ServiceProvider.createShareManager()
        }
        // The provider is scoped to this fragment. The factory runs only when no
        // ShareScreenViewModel is stored yet, so a later onStart gets the same instance back.
        val viewModelProvider = ViewModelProviders.of(this, factory)
        viewModel = viewModelProvider[ShareScreenViewModel::class.java]
        // distinctUntilChanged drops a state equal to the previous one, so an unchanged state is
        // not rendered again. observeOn moves rendering to the main thread because render touches
        // views. An error is logged and ends this subscription, so no further states are rendered.
        var stateDisposable = viewModel.getStates()
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ viewState -> render(viewState) }, { error ->
                AppLogger.errorWithCause(TAG_LOG, { "Error: " }, error)
            })
        // Added to the fragment's disposable container with the effect subscription below.
        disposable.add(stateDisposable)
        val eventDisposable = viewModel.getEffects()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ event -> handleEvent(event) }, { error ->
                AppLogger.errorWithCause(TAG_LOG, { "Event error: " }, error)
            })
        disposable.add(eventDisposable)
        // Besides the intent stream, the view model gets a callback that emits Refresh into the
        // same subject.
        viewModel.processIntents(intents) { intents.onNext(ShareIntent.Refresh) }
    }

    private fun handleEvent(event: ShareEffect) {
        // NetworkError and GenericError each show a toast and log. Only GenericError logs the
        // effect's throwable.
        when (event) {
            is ShareEffect.NetworkError -> {
                showNetworkError()
                AppLogger.errorWith(TAG_LOG) { "Network error!" }
            }

            is ShareEffect.GenericError -> {
                showGenericError()
                AppLogger.errorWithCause(TAG_LOG, { "Generic error!" }, event.throwable)
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = SharePageBinding.bind(view)
        // The family card's click listener opens FamilyActivity through the launcher, using the
        // card's own context.
        setupFamilyClickListener()
        // Runs on every view creation, so each newly created view reports one screen-view event.
        reportSessionToMonitor()
    }

    private fun setupFamilyClickListener() {
        val cardView = getBinding().familyCardLayout.card
        cardView.setOnClickListener { openFamilyScreen(cardView) }
    }

    private fun openFamilyScreen(cardView: MaterialCardView) {
        navigationManager.start(cardView.context, FamilyActivity.getIntent(cardView.context))
    }

    override fun resume() {
        super.resume()
        // Each resume asks for fresh data by pushing Refresh. This relies on onStart having
        // already initialised intents.
        intents.onNext(ShareIntent.Refresh)
    }

    private fun render(viewState: ShareScreenViewState) {
        // Loading and empty placeholders are never shown together
        if (viewState.isLoading()) {
            getBinding().sharingPageLoading.setVisibility(View.VISIBLE)
            getBinding().sharingPageEmpty.setVisibility(View.GONE)
        } else if (viewState.isAllEmpty()) {
            getBinding().sharingPageLoading.setVisibility(View.GONE)
            getBinding().sharingPageEmpty.setVisibility(View.VISIBLE)
        } else {
            getBinding().sharingPageLoading.setVisibility(View.GONE)
            getBinding().sharingPageEmpty.setVisibility(View.GONE)
        }
        // The sections update after the placeholders on every branch. Each section takes its
        // visibility only from its own state, not from isLoading or isAllEmpty.
        updateAlbumsSection(viewState.sharedAlbumsState)
        updateSetsSection(viewState.sharedSetsState)
        updateFoldersSection(viewState.sharedFoldersState)
        updateLinksSection(viewState.sharedLinksState)
    }


    private fun updateFoldersSection(state: SharedSectionState) {
        // Only Active shows the section. Any other state sets GONE, which also frees the section's
        // layout space.
        val visible = state == SharedSectionState.Active
        getBinding().sharedFoldersSection.setVisibility(if (visible) View.VISIBLE else View.GONE)
        val moreIntent = getBinding().sharedFoldersMoreButton
        // Each render subscribes to the "more" button's clicks, which open the full folder links
        // screen. context?.let skips navigation when the fragment has no context.
        moreIntent.clicks()
            .subscribe({ _ ->
                context?.let { ctx ->
                    navigationManager.start(ctx, FolderLinksScreen.createIntent(ctx))
                }
            }, RxUtils.DEFAULT_ERROR_HANDLER)
        // The child fragment is added only once, the first time the section becomes active
        if (visible && folderLinksFragment == null) {
            // These flags turn off scrolling, the empty and no-connection pages, multiselect,
            // menus and load-more in the embedded child. The count limit caps it at 3 entries.
            val bundle = Bundle()
            bundle.putBoolean("ARG_SCROLL_ENABLED", false)
            bundle.putBoolean("ARG_EMPTY_PAGE_ENABLED", false)
            bundle.putBoolean("ARG_NO_CONNECTION_PAGE_ENABLED", false)
            bundle.putBoolean("ARG_MULTISELECT_ENABLED", false)
            bundle.putBoolean("ARG_MENU_ENABLED", false)
            bundle.putBoolean("ARG_ENTRIES_MENU_ENABLED", false)
            bundle.putBoolean("ARG_ENTRIES_LOAD_MORE_ENABLED", false)
            bundle.putInt("ARG_ENTRIES_COUNT_LIMIT", ShareFragment.ENTRIES_COUNT_PER_SECTION_LIMIT)
            val fragment = FolderLinksFragment()
            fragment.setArguments(bundle)
            // commit() runs later, so the fragment is stored in the field right away. That way a
            // render arriving before the transaction runs still sees a non-null field and adds no
            // duplicate.
            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_shared_folders, fragment)
                .commit()
            folderLinksFragment = fragment
        }
    }

    private fun updateAlbumsSection(state: SharedSectionState) {
        val visible = state == SharedSectionState.Active
        getBinding().sharedAlbumsSection.setVisibility(if (visible) View.VISIBLE else View.GONE)
        val intent = getBinding().sharedAlbumsMoreButton
        intent.clicks()
            .subscribe({ _ ->
                context?.let { ctx ->
                    navigationManager.start(ctx, SharedAlbumsScreen.getIntent(ctx))
                }
            }, RxUtils.DEFAULT_ERROR_HANDLER)
        // Same pattern as folders, but albums and sets get a smaller argument set. They use
        // EXTRA_LABELS_SUPPORT_MULTISELECT and pass no no-connection or load-more flags.
        if (visible && sharedAlbumsFragment == null) {
            val fragment = SharedAlbumsFragment()
            val bundle = Bundle()
            bundle.putBoolean("ARG_SCROLL_ENABLED", false)
            bundle.putBoolean("ARG_EMPTY_PAGE_ENABLED", false)
            bundle.putBoolean("ARG_MENU_ENABLED", false)
            bundle.putBoolean("ARG_ENTRIES_MENU_ENABLED", false)
            bundle.putInt("ARG_ENTRIES_COUNT_LIMIT", ENTRIES_COUNT_PER_SECTION_LIMIT)
            bundle.putBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", false)
            fragment.setArguments(bundle)
            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_shared_albums, fragment)
                .commit()
            sharedAlbumsFragment = fragment
        }
    }

    private fun updateSetsSection(state: SharedSectionState) {
        val visible = state == SharedSectionState.Active
        getBinding().sharedSetsSection.setVisibility(if (visible) View.VISIBLE else View.GONE)
        val intent = getBinding().sharedSetsMoreButton
        intent.clicks()
            .subscribe({ _ ->
                context?.let { ctx ->
                    navigationManager.start(ctx, SharedSetsScreen.getIntent(ctx))
                }
            }, RxUtils.DEFAULT_ERROR_HANDLER)
        // Mirrors the albums section, with sets screen navigation and its own container.
        if (visible && sharedSetsFragment == null) {
            val fragment = SharedSetsFragment()
            val bundle = Bundle()
            bundle.putBoolean("ARG_SCROLL_ENABLED", false)
            bundle.putBoolean("ARG_EMPTY_PAGE_ENABLED", false)
            bundle.putBoolean("ARG_MENU_ENABLED", false)
            bundle.putBoolean("ARG_ENTRIES_MENU_ENABLED", false)
            bundle.putInt("ARG_ENTRIES_COUNT_LIMIT", ENTRIES_COUNT_PER_SECTION_LIMIT)
            bundle.putBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", false)
            fragment.setArguments(bundle)
            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_shared_sets, fragment)
                .commit()
            sharedSetsFragment = fragment
        }
    }

    private fun updateLinksSection(state: SharedSectionState) {
        val visible = state == SharedSectionState.Active
        getBinding().sharedLinksSection.setVisibility(if (visible) View.VISIBLE else View.GONE)
        val intent = getBinding().sharedLinksMoreButton
        intent.clicks()
            .subscribe({ _ ->
                context?.let { ctx ->
                    navigationManager.start(ctx, DorleVanScreen.newIntent(ctx))
                }
            }, RxUtils.DEFAULT_ERROR_HANDLER)
        // Uses the same argument set as the folders child, including no-connection, multiselect
        // and load-more set to false.
        if (visible && sharedLinksFragment == null) {
            val fragment = SharedLinksFragment()
            val bundle = Bundle()
            bundle.putBoolean("ARG_SCROLL_ENABLED", false)
            bundle.putBoolean("ARG_EMPTY_PAGE_ENABLED", false)
            bundle.putBoolean("ARG_NO_CONNECTION_PAGE_ENABLED", false)
            bundle.putBoolean("ARG_MULTISELECT_ENABLED", false)
            bundle.putBoolean("ARG_MENU_ENABLED", false)
            bundle.putBoolean("ARG_ENTRIES_MENU_ENABLED", false)
            bundle.putBoolean("ARG_ENTRIES_LOAD_MORE_ENABLED", false)
            bundle.putInt("ARG_ENTRIES_COUNT_LIMIT", ENTRIES_COUNT_PER_SECTION_LIMIT)
            fragment.setArguments(bundle)
            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_shared_links, fragment)
                .commit()
            sharedLinksFragment = fragment
        }
    }

    private fun showToast(buttonLabelKey: String) {
        // Callers pass message keys, not button labels, and ErrorNotifier.showErrorKey displays
        // the text for that key.
        ErrorNotifier.showErrorKey(buttonLabelKey)
    }

    private fun showGenericError() {
        showToast("common_something_went_wrong_please_try_again")
    }

    private fun showNetworkError() {
        showToast("common_error_service_unreachable")
    }

    /**
     * Public, and called from onViewCreated, so each call reports one SCREEN_SHARING_VIEW event.
     */
    fun reportSessionToMonitor() {
        AnalyticsManager.monitor.reportEvent(Event.SCREEN_SHARING_VIEW)
    }
}
