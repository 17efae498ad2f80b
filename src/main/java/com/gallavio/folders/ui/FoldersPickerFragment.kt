/*
 * Shows a screen for picking a destination folder, built as a one-way intent loop. Folder taps,
 * breadcrumb taps, back presses and folder creation all push intents into one PublishSubject. The
 * view model processes that subject, and its states and effects come back on the main thread to
 * render and handleViewEvent. The subject and view model are set up in onStart, and the subject is
 * completed in onStop. The caller reads the chosen folder through getResult.
 */
package com.gallavio.folders.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.ethiotelecom.androidsync.R
import com.gallavio.android.activities.BasicFragment
import com.gallavio.client.controller.ErrorNotifier
import com.gallavio.folders.FileDeleter
import com.gallavio.folders.FileDownloader
import com.gallavio.folders.FolderPath
import com.gallavio.folders.FolderPathEntry
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.SearchRepository
import app.ui.binding.FragmentFoldersPickerBinding
import app.folder2.FolderCreateDialog
import app.factory.ServiceProvider
import app.folders.FoldersViewModel
import app.localization.MessageResolver
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.viewmodel.ViewModelFactories

class FoldersPickerFragment : BasicFragment() {

    /**
     * Only holds a binding between onCreateView and onDestroyView; it is null outside that window.
     */
    private var _binding: FragmentFoldersPickerBinding? = null
    lateinit var subject: PublishSubject<FoldersViewModel.Intent>
    lateinit var viewModel: FoldersViewModel
    val localization: MessageResolver = ServiceProvider.getSettings()
    private var breadcrumbsController: FolderBreadcrumbsController? = null

    /**
     * Reading this while _binding is null throws a NullPointerException, so only use it while the
     * view exists.
     */
    private val binding get() = _binding!!

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) = inflater.inflate(R.menu.menu_folder_picker_fragment, menu)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuid_create_folder -> {
                handleCreateFolder()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)
        _binding = FragmentFoldersPickerBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here stops the fragment from keeping views alive after they are
        // destroyed.
        _binding = null
    }

    fun onBackPressed(): Boolean {
        // Emits NavigateUp and consumes the back press only when the current path has a parent. At
        // the root it returns false, so the caller handles back.
        if (viewModel.getCurrentState()?.currentPath?.hasParent() == true) {
            subject.onNext((FoldersViewModel.Intent.NavigateUp))
            return true
        }

        return false
    }

    private fun handleCreateFolder() {
        val activity = activity
        if (activity != null) {
            FolderCreateDialog().showCreateFolderDialog(activity) { folderName: String ->
                subject.onNext(FoldersViewModel.Intent.CreateFolder(folderName))
            }
        }
    }

    /**
     * Returns the path from the latest state, or null if there is no state yet. viewModel is
     * assigned only in onStart, so calling this earlier throws.
     */
    fun getResult(): FolderPath? = viewModel.getCurrentState()?.currentPath

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentFoldersPickerBinding.bind(view)
        // Set the layout manager
        with(binding.foldersPickerRecyclerview) {
            layoutManager = LinearLayoutManager(this@FoldersPickerFragment.context)
        }
    }

    override fun onStart() {
        super.onStart()
        // A fresh subject is needed on each start because onStop completes the previous one, and a
        // completed PublishSubject ignores further onNext calls.
        subject = PublishSubject.create()

        // Breadcrumb taps are turned into ShowPath intents and sent into the same subject as the
        // other intents.
        breadcrumbsController = FolderBreadcrumbsController(binding.breadcrumbsView, false).apply {
            getIntents()
                ?.ofType(FolderBreadcrumbsController.Intent.OpenFolder::class.java)
                ?.map(PathEntryMapper)
                ?.subscribe(subject)
        }

        // The factory lambda runs only when the provider has no FoldersViewModel for this fragment
        // yet.
        viewModel = ViewModelProviders.of(this, ViewModelFactories.viewModelFactory { createViewModel() })
            .get(FoldersViewModel::class.java)

        // distinctUntilChanged skips a state equal to the one just rendered. observeOn moves
        // rendering to the main thread because render touches views.
        disposable.add(viewModel.getStates()
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { viewState: FoldersViewModel.ViewState -> render(viewState) })

        disposable.add(viewModel.getEffects()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleViewEvent(it) })

        // The trailing lambda pushes LoadRoot through the same stream as user intents, so the root
        // listing is requested via the view model.
        viewModel.processIntents(subject) {
            subject.onNext(FoldersViewModel.Intent.LoadRoot)
        }
    }

    override fun onStop() {
        super.onStop()
        // Completing the subject ends the intent stream that was given to processIntents for this
        // start.
        subject.onComplete()
    }

    fun getMessage(key: String): String = localization.getString(key)

    fun render(viewState: FoldersViewModel.ViewState) {
        // Everything is hidden first, so each state shows exactly the views its branch turns on.
        resetViews()
        // Order matters: a loading state shows only the spinner even if it has entries. An empty
        // listing shows the folder_picker_empty_root message at the root and
        // folder_picker_empty_view elsewhere.
        when {
            viewState.isLoading -> {
                binding.foldersPickerSpinner.isVisible = true
            }

            viewState.entries.isEmpty() && viewState.currentPath.isRootFolder() -> {
                binding.foldersPickerEmptyView.isVisible = true
                binding.foldersPickerEmptyView.text = getMessage("folder_picker_empty_root")
            }

            viewState.entries.isEmpty() && !viewState.currentPath.isRootFolder() -> {
                binding.foldersPickerEmptyView.isVisible = true
                binding.foldersPickerEmptyView.text = getMessage("folder_picker_empty_view")
            }

            else -> {
                bindRecyclerView(viewState.entries)
                binding.foldersPickerRecyclerview.isVisible = true
            }
        }
        // The breadcrumbs get the current path after every render, whichever branch ran.
        breadcrumbsController?.setState(viewState.currentPath, false)
    }

    private fun handleViewEvent(event: FoldersViewModel.Effect) {
        when (event) {
            is FoldersViewModel.Effect.Error ->
                ErrorNotifier.showErrorKey(event.message)
        }
    }

    private fun resetViews() {
        binding.foldersPickerSpinner.isInvisible = true
        binding.foldersPickerRecyclerview.isInvisible = true
        binding.foldersPickerEmptyView.isVisible = false
        // The breadcrumbs view is hidden here along with the rest, and render does not set it
        // visible again itself.
        binding.breadcrumbsView.isInvisible = true
    }

    private fun bindRecyclerView(items: List<FoldersViewRepository.Entry>) {
        // A new adapter is built for every non-empty render. File taps do nothing; folder taps
        // wrap the entry's name, id and shared flag in a FolderPathEntry and emit OpenFolder. Both
        // entry menus are turned off with null callbacks.
        val adapter = FoldersAdapter(
            entries = items,
            context = requireContext(),
            itemClickHandler = {
                // Do nothing
            },
            folderClickHandler = {
                subject.onNext(FoldersViewModel.Intent.OpenFolder(FolderPathEntry(it.name, it.folderId, it.isShared)))
            },
            folderEntryMenuCallback = null,
            fileEntryMenuCallback = null,
            customization = ServiceProvider.getCustomization(),
            localization = ServiceProvider.getLocalization(),
            itemImageHelper = ServiceProvider.getItemImageHelper(requireContext()),
            secureShareFolderFeatureCompat = ServiceProvider.getSecureShareFolderFeatureCompat()
        )

        binding.foldersPickerRecyclerview.adapter = adapter
    }

    private fun createViewModel(): FoldersViewModel {
        // The picker's view model uses an empty search repository, with a new deleter and
        // downloader plus analytics and telemetry from ServiceProvider.
        val searchProvider = SearchRepository.EmptySearchRepository
        return FoldersViewModel(
            repository = FoldersViewRepository(
                searchProvider,
                FileDeleter(),
                FileDownloader(),
                ServiceProvider.getAnalytics(),
                ServiceProvider.createTelemetry()
            )
        )
    }

    companion object {
        const val TAG_LOG = "FoldersPickerFragment"
    }
}
