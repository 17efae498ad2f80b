/*
 * Shows a list of media items loaded through a view model, with a progress bar while loading and
 * playback when an item is tapped. The fragment arguments carry the loader description and screen
 * options, which onCreateView reads. onViewCreated sets up the RecyclerView. onStart builds a
 * fresh intent subject, gets the view model and subscribes to its states and effects. onResume
 * pushes a LoadItems intent, and onStop completes the subject. States arrive on the main thread
 * and go to render, which toggles the progress bar and list and creates or refreshes the adapter;
 * effects either show an error message or finish the host activity.
 */
package com.gallavio.media.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ethiotelecom.androidsync.R
import com.gallavio.android.activities.BaseFragment
import com.gallavio.android.source.media.gallery.GalleryItemDecoration
import com.gallavio.media.loader.ItemsLoaderInfo
import com.gallavio.media.model.Item
import com.gallavio.media.ui.MediaListScreen.MediaListScreenOptions
import common.ItemPlayer
import di.ServiceLocator
import display.DisplayManager
import imaging.ItemImageHelper
import helpers.ViewHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import loaders.ItemsLoaderFactory
import medialist.MediaListViewModel
import mvi.ViewModelFactory

class MediaListFragment : BaseFragment() {

    /**
     * Carries user intents into the view model; it is recreated in every onStart and completed in
     * onStop, so onResume relies on the lifecycle calling onStart first.
     */
    private lateinit var subject: PublishSubject<MediaListViewModel.ViewIntent>

    private lateinit var viewModel: MediaListViewModel
    private lateinit var itemsLoaderInfo: ItemsLoaderInfo
    private lateinit var screenOptions: MediaListScreenOptions
    /**
     * Null until the first non-loading state reaches handleRecyclerView; after that it is reused
     * and only its data is updated.
     */
    private var adapter: MediaListAdapter? = null

    private val displayManager: DisplayManager by lazy { ServiceLocator.getDisplayManager() }
    private val itemImageHelper: ItemImageHelper by lazy { ServiceLocator.getItemImageHelper(context) }
    private val itemPlayer: ItemPlayer by lazy { ServiceLocator.getItemPlayer() }

    /**
     * Shows one fixed, localized message through the display manager, whatever the throwable is.
     */
    private fun showError(e: Throwable) {
        val message = resources.getString(R.string.media_list_something_went_wrong_please_try_again)
        displayManager.showMessage(message)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fra_media_list, container, false)

        // Without loader info no view model can be built in onStart, so creation fails at once.
        if (arguments == null || !requireArguments().containsKey(MediaListScreen.ITEMS_LOADER_EXTRA)) {
            throw RuntimeException("ItemsLoaderInfo must be present in the Fragment arguments")
        }

        itemsLoaderInfo = requireArguments().get(MediaListScreen.ITEMS_LOADER_EXTRA) as ItemsLoaderInfo

        // Screen options are optional: when they are absent, defaultOptions is used, and the
        // chosen title is applied to the host activity.
        screenOptions = if (arguments != null && requireArguments().containsKey(MediaListScreen.SCREEN_OPTIONS_EXTRA)) {
            requireArguments().get(MediaListScreen.SCREEN_OPTIONS_EXTRA) as MediaListScreen.MediaListScreenOptions
        } else {
            MediaListScreenOptions.defaultOptions()
        }
        activity?.title = screenOptions.title
        return view
    }

    override fun onResume() {
        super.onResume()
        subject.onNext(MediaListViewModel.ViewIntent.LoadItems)
    }

    override fun onStart() {
        super.onStart()
        subject = PublishSubject.create()
        // ViewModelProviders calls the factory lambda only when this fragment has no stored
        // MediaListViewModel yet, so the loader is created on the first start and later starts
        // reuse the same view model.
        viewModel = ViewModelProviders.of(
            this,
            ViewModelFactory.create {
                val loaderId = ItemsLoaderFactory.create(itemsLoaderInfo)
                ServiceLocator.createMediaListViewModel(loaderId)
            }
        ).get(MediaListViewModel::class.java)
        // distinctUntilChanged drops a state equal to the previous one, so render does not redraw
        // identical states.
        disposables().add(
            viewModel.viewStates()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { render(it) }
        )

        disposables().add(
            viewModel.viewEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleEffect(it) }
        )

        // Called after both subscriptions are registered and before onResume emits LoadItems into
        // the subject.
        viewModel.processIntents(subject)
    }

    override fun onStop() {
        super.onStop()
        // A completed PublishSubject emits nothing more, which is why onStart creates a new
        // subject instead of reusing this one.
        subject.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
    }

    private fun initRecyclerView() {
        // Only the layout manager and decoration are set here; the adapter is attached later in
        // handleRecyclerView.
        ViewHelper.withView<RecyclerView>(view, R.id.media_list_recyclerview) {
            it.layoutManager = LinearLayoutManager(context)
            it.addItemDecoration(GalleryItemDecoration(context))
        }
    }

    private fun handleRecyclerView(viewState: MediaListViewModel.ViewState) {
        ViewHelper.withView<RecyclerView>(view, R.id.media_list_recyclerview) { it.visibility = View.VISIBLE }
        // The adapter already shows these items
        if (adapter?.dataSet() == viewState.items()) return
        // When the fragment is detached, context is null and the new items are skipped.
        context?.let { context ->
            if (adapter == null) {
                // On the first data, the adapter is built with a click handler that plays the
                // tapped item and passes the full list as videos.
                adapter = MediaListAdapter(
                    context = context,
                    dataSet = viewState.items(),
                    onItemClick = fun(item: Item, items: List<Item>) {
                        itemPlayer.play(
                            item = item,
                            fragmentManager = this,
                            videos = items
                        )
                    },
                    itemImageHelper = itemImageHelper
                )
                ViewHelper.withView<RecyclerView>(view, R.id.media_list_recyclerview) { it.adapter = adapter }
            } else {
                // Later states replace the adapter's data instead of creating a new adapter.
                adapter?.updateDataSet(viewState.items())
            }
        }
    }

    private fun render(viewState: MediaListViewModel.ViewState) {
        // Hides both views first, then shows exactly one. For example, a loading state leaves only
        // the progress bar visible and returns, while a loaded state hides the progress bar and
        // handleRecyclerView shows the list.
        renderDefaultState()
        ViewHelper.withView<ProgressBar>(view, R.id.media_list_progress) {
            it.visibility = if (viewState.isLoading()) View.VISIBLE else View.GONE
        }
        if (viewState.isLoading()) return

        handleRecyclerView(viewState)
    }

    private fun renderDefaultState() {
        ViewHelper.withView<RecyclerView>(view, R.id.media_list_recyclerview) { it.visibility = View.GONE }
        ViewHelper.withView<ProgressBar>(view, R.id.media_list_progress) { it.visibility = View.GONE }
    }

    private fun handleEffect(effect: MediaListViewModel.ViewEffect) {
        // Effects other than ShowError and Close are ignored.
        if (effect is MediaListViewModel.ViewEffect.ShowError) showError(effect.throwable())
        else if (effect is MediaListViewModel.ViewEffect.Close) hostActivity().finish()
    }

    companion object {
        fun newInstance(
            screenOptions: MediaListScreen.MediaListScreenOptions,
            itemsLoaderInfo: ItemsLoaderInfo
        ): MediaListFragment {
            // Both values are stored as Serializable under the same keys that onCreateView reads
            // back.
            val mediaListFragment = MediaListFragment()
            val args = Bundle()
            args.putSerializable(MediaListScreen.ITEMS_LOADER_EXTRA, itemsLoaderInfo)
            args.putSerializable(MediaListScreen.SCREEN_OPTIONS_EXTRA, screenOptions)
            mediaListFragment.arguments = args
            return mediaListFragment
        }
    }
}
