/*
 * Shows a search screen for entries inside one folder, driven by a view model through a one-way
 * loop. User actions become Intent objects that are pushed into a PublishSubject; the view model
 * answers with a stream of ViewState values drawn by render and with one-off Effect values shown
 * by renderEvent. onViewCreated must run before onStart, because render and hideAllStates use the
 * animator and the layout manager it sets up. Each onStart builds a new subject and wires it up
 * again, and onStop completes that subject.
 */
package com.gallavio.folders.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.ethiotelecom.androidsync.R
import com.gallavio.android.activities.BasicFragment
import com.gallavio.client.controller.ErrorNotifier
import com.gallavio.client.controller.PreviewerOption
import com.gallavio.folders.FileDeleter
import com.gallavio.folders.FileDownloader
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.SearchFoldersRepository
import app.ui.binding.FragmentFoldersSearchBinding
import app.factory.ServiceProvider
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import android.view.animation.AccelerateDecelerateInterpolator
import com.jakewharton.rxbinding4.appcompat.queryTextChanges
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import folders.search.FoldersSearchViewModel
import folders.search.FoldersSearchViewModel.Effect
import folders.search.FoldersSearchViewModel.Intent
import folders.search.FoldersSearchViewModel.ViewState
import app.viewmodel.ViewModelFactories

class FoldersSearchFragment : BasicFragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; it is cleared afterwards
     * so the destroyed view is not kept.
     */
    private var _binding: FragmentFoldersSearchBinding? = null

    /**
     * Replaced on every onStart, because onStop completes it and a completed subject delivers no
     * more items.
     */
    lateinit var subject: PublishSubject<FoldersSearchViewModel.Intent>
    lateinit var viewModel: FoldersSearchViewModel
    lateinit var folderSearchingImage: ObjectAnimator

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFoldersSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // A fresh subject per start, since the previous one was completed in onStop.
        subject = PublishSubject.create()

        // The factory lambda runs only when no view model is stored yet for this fragment, so a
        // retained instance is reused and createViewModel is skipped.
        viewModel = ViewModelProviders.of(this, ViewModelFactories.viewModelFactory {
            createViewModel()
        })[FoldersSearchViewModel::class.java]

        disposable.add(
            viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    render(it)
                }
        )

        disposable.add(
            viewModel.getEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    renderEvent(it)
                }
        )

        viewModel.processIntents(
            subject,
            init = {
                subject.onNext(Intent.Initialize(requireArguments().getString(FoldersSearchScreen.EXTRA_FOLDER_ID)!!))
            }
        )

        binding.foldersSearchView.run {
            requestFocus()
            // Only empty text or text of 3 or more characters goes through, and it waits 1 second
            // after the last change: typing "a", "ab", "abc" quickly sends just Search("abc").
            // Clearing the field sends Search("").
            queryTextChanges()
                .skipInitialValue()
                .map { it.toString() }
                .filter { it.isEmpty() || it.length > 2 }
                .map { Intent.Search(it) }
                .debounce(SEARCH_FIELD_DEBOUNCE, TimeUnit.SECONDS)
                .subscribe(subject)
        }
    }

    override fun onStop() {
        super.onStop()
        subject.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binds the layout again to the view that was just inflated.
        _binding = FragmentFoldersSearchBinding.bind(view)

        binding.foldersSearchRecyclerview.layoutManager = LinearLayoutManager(context)
        setupToolbar()
        // Builds the pulse animator here so it exists before onStart lets any state reach render.
        startSearchAnimation(view)
    }

    private fun setupToolbar() {
        containerActivity?.run {
            setSupportActionBar(binding.foldersSearchToolbar)
            supportActionBar?.let { toolbar ->
                toolbar.setDisplayHomeAsUpEnabled(true)
            }
        }
    }

    /**
     * Hides every panel, then shows exactly one. Loading wins over everything; otherwise an empty
     * result list shows the empty-query panel when the query is blank, or the no-results panel
     * when it is not.
     */
    fun render(viewState: ViewState) {
        hideAllStates()
        if (viewState.isLoading) {
            binding.foldersSearching.visibility = View.VISIBLE
            // Resumes the pulse that hideAllStates paused.
            folderSearchingImage.start()
        } else if (viewState.entries.isEmpty() && viewState.searchQuery.isBlank()) {
            binding.foldersEmptySearchQuery.visibility = View.VISIBLE
        } else if (viewState.entries.isEmpty() && viewState.searchQuery.isNotBlank()) {
            binding.foldersEmptySearchView.root.visibility = View.VISIBLE
        } else {
            bindRecyclerView(viewState.entries)
            binding.foldersSearchRecyclerview.visibility = View.VISIBLE
        }
    }

    fun renderEvent(event: Effect) {
        when (event) {
            is Effect.Error -> ErrorNotifier.showErrorKey(event.message)
        }
    }

    private fun bindRecyclerView(items: List<FoldersViewRepository.Entry>) {
        // A new adapter is made on every render that has entries. Tapping a file opens a preview;
        // the second callback does nothing.
        val adapter = FoldersAdapter(
            items,
            requireContext(),
            { previewItem(it) },
            {},
            null,
            null,
            ServiceProvider.getCustomization(),
            ServiceProvider.getLocalization(),
            ServiceProvider.getItemImageHelper(requireContext()),
            ServiceProvider.getSecureShareFolderFeatureCompat()
        )

        binding.foldersSearchRecyclerview.adapter = adapter
    }

    private fun createViewModel(): FoldersSearchViewModel {
        val foldersViewRepository = FoldersViewRepository(
            SearchFoldersRepository(),
            FileDeleter(),
            FileDownloader(),
            ServiceProvider.getMediaClient(),
            ServiceProvider.getFolderClient()
        )

        val viewModel = FoldersSearchViewModel(foldersViewRepository)
        return viewModel
    }

    private fun previewItem(it: FoldersViewRepository.FileEntry) {
        val itemPlayer = ServiceProvider.getItemPlayer()
        itemPlayer.play(it.guid, it.mediaType, PreviewerOption(), this)
    }

    private val binding
        get() = _binding!!

    private fun startSearchAnimation(view: View) {
        // Pulses the searching image between its normal size and 1.5 times that size, once per
        // second each way, without end, until hideAllStates pauses it.
        folderSearchingImage = ObjectAnimator.ofPropertyValuesHolder(
            view.findViewById<View>(R.id.folders_searching_image),
            PropertyValuesHolder.ofFloat("scaleX", SEARCHING_IMAGE_SCALE),
            PropertyValuesHolder.ofFloat("scaleY", SEARCHING_IMAGE_SCALE)
        ).apply {
            duration = 1000
            interpolator = AccelerateDecelerateInterpolator()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }
    }

    private fun hideAllStates() {
        binding.foldersSearching.visibility = View.GONE
        folderSearchingImage.pause()
        binding.foldersSearchRecyclerview.visibility = View.GONE
        binding.foldersEmptySearchView.root.visibility = View.GONE
        binding.foldersEmptySearchQuery.visibility = View.GONE
    }

    companion object {
        const val TAG_LOG = "FoldersPickerFragment"
        /**
         * In seconds, as used by the debounce in onStart.
         */
        private const val SEARCH_FIELD_DEBOUNCE = 1L
        private const val SEARCHING_IMAGE_SCALE = 1.5f
    }
}
