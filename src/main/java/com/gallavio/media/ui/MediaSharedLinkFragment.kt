/*
 * Shows the media items behind one shared link and lets the user share it, delete it or open its
 * secure-link settings. Each start hands a new intent subject to a ShareLinkViewModel built from
 * the link id and url. The view model's states drive render, which toggles the progress bar and
 * fills the list, and its effects drive handleEvent. onResume sends Open, the menu sends Share or,
 * after a confirm dialog, Close, and onStop completes the subject. A separately observed hook
 * status and a server capability check decide whether the permissions menu item shows and how it
 * is titled.
 */
package com.gallavio.media.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import app.ui.binding.FragmentMediaSharedLinkBinding

import com.ethiotelecom.androidsync.R
import com.gallavio.android.activities.BasicFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.controller.UnknownSapiVersionException
import com.gallavio.dal.PremiumFeatureHookStatus
import com.gallavio.util.RxUtils

import app.factory.ServiceProvider

import premium.PremiumTitleFormatter

import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject

import app.share.link.ShareLinkViewModel
import app.share.link.ShareLinkViewModel.Effect
import app.share.link.ShareLinkViewModel.Intent
import app.share.link.ShareLinkViewModel.ViewState

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import app.viewmodel.ViewModelFactories

class MediaSharedLinkFragment : BasicFragment() {
    private val displayManager by lazy { ServiceProvider.getAppSettings() }
    private val dialogManager by lazy { ServiceProvider.getNetworkStack() }
    private val localization by lazy { ServiceProvider.getSettings() }
    private val itemImageHelper by lazy { ServiceProvider.getItemImageHelper(context) }
    private val itemPlayer by lazy { ServiceProvider.getItemPlayer() }
    private val secureLinksFeatureCompat by lazy { ServiceProvider.createCouponRepository() }

    /**
     * Read lazily from the arguments written by newInstance; a missing long gives 0 and missing
     * strings give an empty string.
     */
    private val linkId by lazy { requireArguments().getLong(LINK_ID_EXTRA) }
    private val url by lazy { requireArguments().getString(URL_EXTRA, "") }
    private val title by lazy { requireArguments().getString(TITLE_EXTRA, "") }

    private var adapter: MediaItemAdapter? = null
    private var binding: FragmentMediaSharedLinkBinding? = null
    /**
     * Starts as FeatureNotSupported so the permissions item stays hidden until
     * observePremiumStatus delivers another value; only onPrepareOptionsMenu reads it.
     */
    private var hookStatus: PremiumFeatureHookStatus = PremiumFeatureHookStatus.FeatureNotSupported

    /**
     * Recreated in every onStart and completed in every onStop, so intents can only be sent
     * between those two calls.
     */
    private lateinit var intents: PublishSubject<Intent>
    private lateinit var viewModel: ShareLinkViewModel

    /**
     * Throws outside the span from onCreateView to onDestroyView, because binding is null there.
     */
    private val ui get() = binding!!

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Rebinds the view that onCreateView already inflated, so ui points at that view's
        // binding.
        binding = FragmentMediaSharedLinkBinding.bind(view)
        setupRecyclerView()
        observePremiumStatus()
    }

    private fun showErrorMessage() {
        val errorMessage = resources.getString(
            R.string.media_list_something_went_wrong_please_try_again
        )
        displayManager.showMessage(errorMessage)
    }

    /**
     * Makes the list visible, then stops early when the adapter already holds an equal item list,
     * so repeated states do not reset it.
     */
    private fun updateRecyclerView(
        viewState: ViewState
    ) {
        ui.mediaListRecyclerview.visibility = View.VISIBLE
        if (adapter?.getItems() == viewState.items) return
        // Returns from the whole method when the fragment has no context, leaving the list empty.
        val context = context.let { context ?: return }
        // The first non-loading state builds the adapter with a click handler that plays the
        // tapped item within its list; later states only swap the items.
        if (adapter == null) {
            adapter = MediaItemAdapter(
                context,
                viewState.items,
                itemClickHandler = { actual, list ->
                    itemPlayer.playItem(
                        actual,
                        fragment = this,
                        items = list
                    )
                },
                itemImageHelper = itemImageHelper
            )
            ui.mediaListRecyclerview.adapter = adapter
        } else adapter?.setItems(viewState.items)
    }

    override fun onResume() {
        super.onResume()
        // onStart has run by now, so the subject exists; Open is sent on every resume, not only
        // the first.
        intents.onNext(Intent.Open)
    }

    /**
     * A false result means the delete flow stops before any dialog is shown.
     */
    private fun checkConnection(): Boolean = displayManager.canHandleIntent(
        containerActivity,
        localization.getString("no_connection_toast")
    )

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(context)
        ui.mediaListRecyclerview.layoutManager = layoutManager
    }

    private fun observePremiumStatus() {
        // Seeds the stream with FeatureNotSupported and drops repeats; updates land on the main
        // thread, where onPrepareOptionsMenu reads hookStatus.
        secureLinksFeatureCompat
            .observeHookStatus()
            .startWithItem(PremiumFeatureHookStatus.FeatureNotSupported)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ hookStatus = it }, RxUtils.logError)
    }

    /**
     * Emits Close on the given fragment's subject; it is called from the delete confirm callback.
     */
    private fun sendDeleteIntent(fragment: MediaSharedLinkFragment) {
        fragment.intents.onNext(Intent.Close)
    }

    /**
     * Hides both views first, so a loading state shows only the progress bar and a loaded state
     * shows only the list.
     */
    private fun render(viewState: ViewState) {
        hideContent()
        ui.mediaListProgress.visibility = if (viewState.isLoading) View.VISIBLE else View.GONE
        if (viewState.isLoading) return
        updateRecyclerView(viewState)
    }

    private fun hideContent() {
        ui.mediaListRecyclerview.visibility = View.GONE
        ui.mediaListProgress.visibility = View.GONE
    }

    /**
     * Error shows a toast-style message and NoEffect finishes the host activity; any other effect
     * is ignored.
     */
    private fun handleEvent(event: Effect) {
        if (event is Effect.Error) showErrorMessage()
        else if (event is Effect.NoEffect) containerActivity.finish()
    }

    override fun onStop() {
        super.onStop()
        intents.onComplete()
    }

    companion object {
        private const val LINK_ID_EXTRA = "LINK_ID_EXTRA"
        private const val URL_EXTRA = "URL_EXTRA"
        private const val TITLE_EXTRA = "TITLE_EXTRA"

        const val TAG_LOG = "MediaSharedLinkFragment"

        /**
         * Stores the link id, url and title in the arguments that the lazy fields read back.
         */
        fun newInstance(
            linkId: Long,
            url: String,
            title: String
        ) = MediaSharedLinkFragment().apply {
            arguments = Bundle().apply {
                putLong(LINK_ID_EXTRA, linkId)
                putString(URL_EXTRA, url)
                putString(TITLE_EXTRA, title)
            }
        }
    }

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		inflater.inflate(R.menu.menu_media_shared_link, menu)
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
		super.onPrepareOptionsMenu(menu)
		// The item is hidden when the server lacks secure links, or when the hook status is
		// FeatureNotSupported or Disabled. It is shown for FeatureActive, and shown with a
		// premium-formatted title for FeatureActivatableByPromotedPlan.
		menu.findItem(R.id.menuid_manage_media_shared_link_permissions)?.let { item ->
			val secureLinksSupported = try {
				ServiceProvider.getServerCapabilities().isSupported(ServerCaps.Feature.SECURE_LINKS_FOR_ITEMS_AND_LABELS)
			} catch (_: UnknownSapiVersionException) {
				false
			}
			if (secureLinksSupported.not()) item.isVisible = false
			else {
				when (hookStatus) {
					PremiumFeatureHookStatus.FeatureActive -> item.isVisible = true
					PremiumFeatureHookStatus.FeatureNotSupported,
					PremiumFeatureHookStatus.Disabled -> item.isVisible = false
					PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan -> {
						item.title = PremiumTitleFormatter.format(
							localization.getString("common_edit_link_securily"),
							context
						)
						item.isVisible = true
					}

					else -> Unit // No op
				}
			}
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		binding = FragmentMediaSharedLinkBinding.inflate(inflater, container, false)
		// Needed so the fragment's menu callbacks run at all.
		setHasOptionsMenu(true)
		activity?.setTitle(title)
		return ui.root
	}

	override fun onDestroyView() {
		super.onDestroyView()
		binding = null
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.menuid_manage_media_shared_link_permissions -> {
				// Opens the secure-link screen in edit mode for this link, with its id passed as
				// EXTRA_SET_ID.
				displayManager.openScreen(
					Controller.ScreenID.MEDIA_ITEMS_SECURE_LINK_SCREEN,
					Bundle().apply {
						putLong("EXTRA_SET_ID", linkId)
						putBoolean("EXTRA_EDIT_MODE", true)
					}
				)
				true
			}

			R.id.menuid_delete_media_shared_link -> {
				// Consumes the click even when the connection check fails, so nothing else handles
				// it.
				if (checkConnection().not()) return true
				dialogManager.createConfirmObservable(
					containerActivity,
					null,
					localization.getString("delete_media_shared_link_dialog_confirm_message"),
					localization.getString("delete_media_shared_link_dialog_remove"),
					{ sendDeleteIntent(this) },
					localization.getString("delete_media_shared_link_dialog_cancel"),
					null
				)
				true
			}

			R.id.menuid_share_media_shared_link -> {
				intents.onNext(Intent.Share)
				true
			}

			else -> super.onOptionsItemSelected(item)
		}
	}

	override fun onStart() {
		super.onStart()
		// A fresh subject is needed because the one from the previous start was completed in
		// onStop.
		intents = PublishSubject.create()
		// The factory runs only when no ShareLinkViewModel is held for this fragment yet, so the
		// share request is built from linkId and url once.
		viewModel = ViewModelProviders.of(
			this,
			ViewModelFactories.viewModelFactory {
				ServiceProvider.createAlbumShareRequest(requireContext(), linkId, url)
			}
		)[ShareLinkViewModel::class.java]
		// States are deduplicated before rendering; both subscriptions go into the inherited
		// disposable.
		disposable.add(
			viewModel
				.getStates()
				.distinctUntilChanged()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(::render)
		)
		disposable.add(
			viewModel
				.getEffects()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(::handleEvent)
		)
		// Intents are connected last, after both subscriptions exist.
		viewModel.processIntents(intents)
	}
}
