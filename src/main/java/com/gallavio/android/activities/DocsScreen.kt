/*
 * Lets the user pick documents in the system document picker, hands them to an import view model,
 * and shows the import outcomes as error messages. onCreate creates the intent subject and the
 * view model, and subscribes to the view model's state and effect streams on the main thread
 * before passing the subject to processIntents. onDestroy completes the subject and disposes those
 * subscriptions. The upload menu item opens the picker. onActivityResult collects the returned
 * URIs, whether one or several, takes persistable read access to each and pushes one Import intent
 * carrying all of them.
 */
package com.gallavio.android.activities

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import app.factory.ServiceProvider
import app.viewmodel.ViewModelFactories
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ErrorNotifier
import com.gallavio.search.DocsSearchHintsRepository
import com.gallavio.util.RxUtils
import importer.ImportIntent
import importer.ImportViewModel
import importer.ImportViewState
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.PublishSubject
import tracking.AnalyticsParams
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer

class DocsScreen : SourcePagerScreen() {

    companion object {
        /**
         * Request code that ties the picker launched in openDocumentPicker to the result checked
         * in onActivityResult.
         */
        private const val IMPORT_REQUEST_CODE = 1
    }

    /**
     * Holds both view model subscriptions so that onDestroy can release them together.
     */
    private val disposables = CompositeDisposable()
    /**
     * Stream of user intents fed to the view model; it is created in onCreate and completed in
     * onDestroy, so onNext is only meaningful between those two calls.
     */
    private lateinit var intents: PublishSubject<ImportIntent>

    private lateinit var viewModel: ImportViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intents = PublishSubject.create()
        // The factory lambda builds the view model around a local item store, and
        // ViewModelProvider returns the instance kept for this screen.
        viewModel = ViewModelProvider(this, ViewModelFactories.viewModelFactory { ServiceProvider.createLocalItemStore(this) })
            .get(ImportViewModel::class.java)

        // distinctUntilChanged drops a state equal to the previous one, so identical consecutive
        // states are not rendered twice; stream errors are only logged.
        disposables.add(viewModel
            .getStates()
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { renderViewState(it) }, DocsScreenStateErrorHandler))

        // Effects are not deduplicated, so every emission shows its message, even when the same
        // outcome repeats.
        disposables.add(viewModel
            .getEffects()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer {
                    showEventMessage(it) },
                DocsScreenEventErrorHandler
            ))

        // Hands the subject to the view model after both subscriptions are set up; intents are
        // only emitted later, from picker results.
        viewModel.processIntents(intents) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        // Completing the subject before disposing ends the intent stream that the view model sees.
        intents.onComplete()
        RxUtils.disposeAndNull(disposables)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuid_fullsource_upload -> {
                openDocumentPicker()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun renderViewState(state: ImportViewState) {
    }

    private fun showEventMessage(state: ImportViewModel.ViewState) {
        // Maps the three listed outcomes to messages; any other state shows nothing, because this
        // when has no else branch.
        when (state) {
            is ImportViewModel.ViewState.TwinsFoundState -> ErrorNotifier.showError(getString(R.string.docs_screen_some_twins_found_message))
            is ImportViewModel.ViewState.UnsupportedState -> ErrorNotifier.showError(getString(R.string.docs_screen_some_empty_items_found_message))
            is ImportViewModel.ViewState.ErrorState -> ErrorNotifier.showError(getString(R.string.docs_screen_generic_error_message))
        }
    }

    private fun supportedMimeTypes(): Array<String> {
        return arrayOf(
            "application/pdf",
            "application/msword",
            "application/x-abiword",
            "application/x-freearc",
            "application/vnd.amazon.ebook",
            "application/octet-stream",
            "application/x-bzip",
            "application/x-bzip2",
            "application/x-csh",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-fontobject",
            "application/epub+zip",
            "application/gzip",
            "application/java-archive",
            "application/json",
            "application/ld+json",
            "application/vnd.apple.installer+xml",
            "application/vnd.oasis.opendocument.presentation",
            "application/vnd.oasis.opendocument.spreadsheet",
            "application/vnd.oasis.opendocument.text",
            "application/php",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.rar",
            "application/rtf",
            "application/x-sh",
            "application/x-shockwave-flash",
            "application/x-tar",
            "application/vnd.visio",
            "application/xhtml+xml",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/xml",
            "application/vnd.mozilla.xul+xml",
            "application/zip",
            "application/x-7z-compressed",
            "font/*",
            "message/*",
            "model/*",
            "multipart/*",
            "image/webp",
            "text/*"
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        // Only results from this screen's picker that carry data are handled; the result code is
        // not inspected.
        if (requestCode == IMPORT_REQUEST_CODE && resultData != null) {
            handleActivityResultData(resultData)
        }
    }

    private fun handleActivityResultData(resultData: Intent) {
        // A single pick arrives in data, while multiple picks, allowed by EXTRA_ALLOW_MULTIPLE,
        // arrive in clipData.
        val singleUri = resultData.data

        if (singleUri != null) {
            // Single Data Case
            handleSelectedUris(listOf(singleUri))
        } else {
            // Multiple Data Case
            collectClipUris(resultData.clipData)
        }
    }

    private fun collectClipUris(data: ClipData?) {
        if (data != null) {
            // Reads items 0 until itemCount, so three picked files give indices 0, 1 and 2; a null
            // ClipData emits no import at all.
            val uris = (0 until data.itemCount).map {
                data.getItemAt(it).uri
            }
            handleSelectedUris(uris)
        }
    }

    private fun handleSelectedUris(uris: List<Uri>) {
        // Taking persistable read permission keeps access to each document across app restarts,
        // building on the persistable grant requested in openDocumentPicker.
        uris.forEach {
            contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // All picked URIs go out as one Import intent rather than one intent per file.
        intents.onNext(ImportIntent.Import(uris))
    }

    override fun getPluginId(): Int {
        return 256
    }

    override fun getSearchHintsRepository() = DocsSearchHintsRepository()

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.DOCS_SCREEN
    }

    private fun openDocumentPicker() {
        // CATEGORY_OPENABLE limits the results to documents that can be opened as streams.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, supportedMimeTypes())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra("android.content.extra.SHOW_ADVANCED", true)
        }
        // Launches the picker and then logs an analytics event tagged with the files item.
        this.startActivityForResult(intent, IMPORT_REQUEST_CODE)
        this.navigator.logEvent(
            Event.MANUAL_BACKUP_SCREEN,
            AnalyticsParams().apply { put(ExtraKey.ITEM, ExtraValue.ITEM_FILES) }
        )
    }

}
