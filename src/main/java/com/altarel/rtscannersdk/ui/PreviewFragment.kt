/*
 * Shows a scanned page in a large preview and, for document scans, a horizontal strip of
 * thumbnails. From here the user can delete, rescan, add, edit, run text detection on, or save
 * pages. The page list and selection live in the nav-graph-scoped ScanViewModel, shared with the
 * scanner screens. The fragment-scoped PreviewViewModel holds only the PREVIEWING or SAVING phase,
 * which updateUI turns into button and progress state. Saving starts from a dialog: JPG copies
 * file pages into the scans directory and reports them, while PDF runs SavePdfAction, and a
 * location chosen through pdfLauncher leads to onPdfLocationChosen, which writes the PDF, clears
 * the pages and reports the document. binding is usable only between onCreateView and
 * onDestroyView, because every access unwraps it with !!.
 */
package com.altarel.rtscannersdk.ui

import android.app.Activity
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import app.scanner.NavDestinations
import app.scanner.PreviewViewModel
import app.scanner.ScanPageAdapter
import app.scanner.ScanViewModel
import scanner.ScannerStrings
import app.scanner.setImageFromUri
import databinding.PreviewBinding
import com.altarel.realtimes.MediaItem
import com.altarel.realtimes.MediaType
import com.altarel.realtimes.SavedImagesResult
import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions
import com.altarel.realtimes.PhotoEditRequest
import com.altarel.realtimes.PhotoEditContract
import com.altarel.rtscannersdk.CreatePdfContinuation
import com.altarel.rtscannersdk.ExportProgressCollector
import com.altarel.rtscannersdk.NavigateToOcrAction
import com.altarel.rtscannersdk.SavePdfAction
import com.altarel.rtscannersdk.ScanResultType
import com.altarel.rtscannersdk.ScannerPhase
import com.altarel.rtscannersdk.SetEditingResultAction
import math.MathUtils
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder

class PreviewFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so any code that runs after the view is
     * gone must not touch it.
     */
    internal var binding: PreviewBinding? = null
    /**
     * Stays null for non-document scans, because setupThumbnails only builds an adapter for
     * document scans.
     */
    private var adapter: ScanPageAdapter? = null

    /**
     * Scoped to this fragment and holds only the current phase, which drives updateUI.
     */
    private val previewViewModel: PreviewViewModel by viewModels()
    /**
     * Scoped to the scanner nav graph, so the page list and selection survive navigating back to
     * the scanner for a rescan or an extra page.
     */
    internal val scanViewModel: ScanViewModel by navGraphViewModels(NavDestinations.SCANNER_GRAPH)
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created; the callback receives the picked document Uri, or null if the
     * picker was dismissed.
     */
    private val pdfLauncher = registerForActivityResult(PdfDocumentContract(), ::onPdfLocationChosen)

    /**
     * Null when the photo editor library is not present.
     */
    private val photoEditLauncher =
        safeRegisterForActivityResult({ PhotoEditContract() } , { saveResult -> onPhotoEdited(saveResult)})

    /**
     * The listeners and the thumbnail setup all need binding, so they come after the inflate; the
     * add-page and back buttons share navigateBack.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = PreviewBinding.inflate(layoutInflater, container, false)
        binding!!.ocrButton.setOnClickListener { v -> navigateToOcr(v) }
        binding!!.rescanButton.setOnClickListener(::onRescan)
        binding!!.addPageButton.setOnClickListener(::navigateBack)
        binding!!.editButton.setOnClickListener(::openPhotoEditor)
        // Each phase change re-runs updateUI, and the observer follows the view lifecycle so it
        // stops when the view is destroyed.
        previewViewModel.previewState.observe(viewLifecycleOwner) { updateUI() }
        binding!!.backButton.setOnClickListener(::navigateBack)
        binding!!.saveButton.setOnClickListener(::showSaveOptions)

        setupThumbnails()

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /**
         * Handle the back button by navigating up.
         */
        val callback = requireActivity().onBackPressedDispatcher.addCallback(this) {
            // The callback disables itself before navigating up, so a later back press is handled
            // by the next callback in line instead of this one.
            isEnabled = false
            findNavController().navigateUp()
        }
        // Enabled explicitly here; the handler above turns it off on the first back press.
        callback.isEnabled = true

        // The large preview always follows the selected page Uri, including null.
        scanViewModel.selectedPage.observe(viewLifecycleOwner) { pageUri -> setPreviewImage(pageUri) }

        // Keeps the thumbnail highlight in sync by redrawing the old and the new position; e.g. a
        // move from 2 to 0 calls notifyItemChanged(2) and then notifyItemChanged(0), while
        // reselecting the same index redraws it only once.
        scanViewModel.selectedPageIndex.observe(viewLifecycleOwner) { pageIndex ->
            // Ignore invalid (negative) indices.
            if (pageIndex >= 0) {
                // An index at or beyond the adapter's page count fails this require with
                // IllegalArgumentException.
                adapter?.let { pageAdapter ->
                    require(pageIndex >= 0 && pageIndex < pageAdapter.pages.size) {
                        "pageIndex=$pageIndex not in range 0 until ${pageAdapter.pages.size}"
                    }
                    val previousIndex = pageAdapter.selectedIndex
                    pageAdapter.selectedIndex = pageIndex
                    if (pageIndex != previousIndex && previousIndex >= 0 && previousIndex < pageAdapter.pages.size) {
                        pageAdapter.notifyItemChanged(previousIndex)
                    }
                    val selectedIndex = pageAdapter.selectedIndex
                    if (selectedIndex >= 0 && selectedIndex < pageAdapter.pages.size) {
                        pageAdapter.notifyItemChanged(selectedIndex)
                    }
                }
            }
        }

        // Rescan and add-page only make sense for multi-page document scans; the edit button
        // depends on whether the editor contract could be registered.
        binding!!.rescanButton.visibility = if (scanViewModel.isDocumentScan()) View.VISIBLE else View.GONE
        binding!!.editButton.visibility = if (photoEditLauncher != null) View.VISIBLE else View.GONE

        // Add-page is hidden once the page count equals pageLimit, e.g. 5 pages with a limit of 5.
        binding!!.addPageButton.visibility = if (scanViewModel.isDocumentScan() && scanViewModel.pages.size != scanViewModel.pageLimit) View.VISIBLE else View.GONE

        binding!!.ocrButton.visibility = if (scanViewModel.getScanOptions().showTextDetection) View.VISIBLE else View.GONE
    }

    private fun setPreviewImage(pageUri: Uri?) {
        binding!!.preview.setImageFromUri(pageUri)
    }

    /**
     * Called from onCreateView and again after a photo edit; each call builds a new adapter over
     * the same scanViewModel.pages list, so deleting pages changes that list directly.
     */
    private fun setupThumbnails() {
        if (scanViewModel.isDocumentScan()) {
            adapter = ScanPageAdapter(scanViewModel.pages,
                scanViewModel.selectedPageIndex.value ?: 0,
                onScanSelected = scanViewModel::selectPage,
                onScanDeleted = { pageIndex ->
                    if (pageIndex < 0 || pageIndex >= scanViewModel.pages.size) {
                        // Rejects out-of-range indices before any file or list is touched.
                        throw IllegalStateException("Cannot delete page - invalid page index $pageIndex")
                    }
                    require(pageIndex >= 0 && pageIndex < scanViewModel.pages.size)
                    if (pageIndex < scanViewModel.pages.size - 1) {
                        // Make sure that the preview will show a page that exists after deletion.
                        scanViewModel.selectPage(pageIndex + 1)
                    }
                    scanViewModel.pages[pageIndex].toFile().delete()
                    scanViewModel.pages.removeAt(pageIndex)
                    scanViewModel.savedState[STATE_SCANS] = scanViewModel.pages
                    scanViewModel.selectPage(MathUtils.clampIndex(pageIndex, scanViewModel.pages.size - 1))
                    scanViewModel.setScanPageIndex(scanViewModel.pages.size)
                    if (scanViewModel.pages.size == 0) {
                        /**
                         * If all pages are deleted, there is nothing to continue with, so go back.
                         */
                        findNavController().navigateUp()
                    } else {
                        // Re-runs updateUI because the lower page count may bring the add-page
                        // button back.
                        updateUI()
                    }
                })
            binding!!.thumbnails.adapter = adapter
            binding!!.thumbnails.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // Starts the strip at the current selection, or at the first page when none is set.
            binding!!.thumbnails.scrollToPosition(scanViewModel.selectedPageIndex.value ?: 0)
        } else {
            // Single-image scans have nothing to choose from, so the strip is hidden.
            binding!!.thumbnails.visibility = View.GONE
        }
    }

    /**
     * Reads the current phase with !!, so it relies on previewState already holding a value.
     */
    private fun updateUI() {
        val state = previewViewModel.previewState.value!!
        when (state) {
            ScannerPhase.PREVIEWING -> {
                binding!!.saveButton.isEnabled = true
                binding!!.backButton.isEnabled = true
                // Stays enabled unless a document scan has reached pageLimit.
                binding!!.addPageButton.isEnabled = !(scanViewModel.isDocumentScan() && scanViewModel.pages.size == scanViewModel.pageLimit)
                binding!!.editButton.isEnabled = true
                binding!!.ocrButton.isEnabled = true
                binding!!.progressContainer.visibility = View.GONE
                // Visibility is recomputed here as well, because deleting a page can bring the
                // count back under the limit.
                binding!!.addPageButton.visibility = if (scanViewModel.isDocumentScan() && scanViewModel.pages.size != scanViewModel.pageLimit) View.VISIBLE else View.GONE
            }
            ScannerPhase.SAVING -> {
                // Disable action buttons
                binding!!.saveButton.isEnabled = false
                binding!!.backButton.isEnabled = false
                binding!!.addPageButton.isEnabled = false
                binding!!.editButton.isEnabled = false
                binding!!.ocrButton.isEnabled = false
                // The bar stays indeterminate until onPdfLocationChosen sets it to full.
                binding!!.progressIndicator.isIndeterminate = true
                binding!!.progressContainer.visibility = View.VISIBLE
            }
        }
    }

    // region Rescan

    private fun onRescan(v: View) {
        // The selected index and the rescan flag are stored before navigating up, so both are in
        // place when the previous destination resumes.
        scanViewModel.setScanPageIndex(scanViewModel.selectedPageIndex.value ?: 0)
        scanViewModel.savedState[STATE_RESCAN] = true
        findNavController().navigateUp()
    }

    //endregion

    //region Navigation

    private fun navigateBack(view: View) {
        // Used by both the back button and the add-page button; adding a page means going back to
        // the scanner.
        findNavController().navigateUp()
    }

    //endregion

    //region OCR

    private fun navigateToOcr(view: View) {
        // Does nothing when no page is selected.
        val pageUri = scanViewModel.selectedPage.value
        if (pageUri != null) {
            // Navigate only if there is a selected page.
            val fullPageUriParsed = pageUri.toString()
            // launchWhenStarted holds the navigation until the fragment is at least STARTED.
            lifecycleScope.launchWhenStarted {
                NavigateToOcrAction(
                    this@PreviewFragment,
                    photoUri = fullPageUriParsed
                ).navigate()
            }
        }
    }

    //endregion

    //region Photo Editor

    /**
     * Only shown when the photo editor library is linked.
     */
    private fun openPhotoEditor(view: View) {
        val pageUri = scanViewModel.selectedPage.value

        if (pageUri != null) {
            val uriStr = pageUri.toString()
            val correctedUri = Uri.parse(uriStr.replace("file:///", "file://localhost/"))
            try {
                val editOptions = PhotoEditorOptions().apply {
                    closeAfterSave = true
                    isSharingEnabled = false
                    showToastAfterSave = false
                    customActionEnabled = true
                    // toFile throws IllegalArgumentException for a non-file Uri; saveDir and
                    // fileName point at the page's own file, so the edited image is written over
                    // that page.
                    val pageFile = pageUri.toFile()
                    saveDir = pageFile.parentFile
                    fileName = pageFile.name
                }
                val scannedItem = MediaItem(MediaType.PHOTO, correctedUri.toString())
                scannedItem.assetUri = correctedUri

                Log.e(TAG, "==== start photo editor uri=${scannedItem.assetUri}")

                // The safe call does nothing when the editor contract could not be registered.
                photoEditLauncher?.launch(PhotoEditRequest(scannedItem, editOptions))
            } catch (e: NoClassDefFoundError) {
                // Building PhotoEditorOptions loads editor classes, so a missing library lands
                // here as NoClassDefFoundError and the user sees a dialog instead.
                AlertDialogBuilder(requireContext())
                    .setMessage("Photo editor not available")
                    .setPositiveButton("OK", null)
                    .setTitle("Scanner error")
                    .show()
            }
        }
    }

    /**
     * The edited image replaces the page file under the same Uri, so the preview is cleared and
     * set again to make it reload, and the thumbnails are rebuilt; an empty result only logs.
     */
    private fun onPhotoEdited(saveResult: SavedImagesResult) {
        if (saveResult.error != null) {
            Log.e(TAG, "Photo editor returned with error", saveResult.error)
        } else if (saveResult.savedImages.isNotEmpty()) {
            Log.d(TAG, "Photo editor returned ${saveResult.savedImages.size} edited photo ${saveResult.savedImages.joinToString()}")
            // Clear the preview image.
            binding!!.preview.setImageFromUri(null)
            // Rebuild the thumbnails.
            setupThumbnails()
            // Show the edited page again.
            val pageUri = scanViewModel.selectedPage.value
            binding!!.preview.setImageFromUri(pageUri)
        } else {
            Log.d(TAG, "Photo editor did not return edited photo")
        }
    }

    /**
     * Registers the contract created by [contractLambda].
     * Returns null when the contract's classes are not on the classpath.
     */
    fun <I, O : Any> safeRegisterForActivityResult(
        contractLambda: () -> ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I>? {
        // The contract is built inside the try by the lambda, so a missing library class shows up
        // here as ClassNotFoundException or NoClassDefFoundError, and both make the function
        // return null.
        return try {
            val contract = contractLambda()
            registerForActivityResult(contract, callback)
        } catch (e: ClassNotFoundException) {
            // Library missing - return null to signal contract error.
            null
        } catch (e : NoClassDefFoundError) {
            null
        }
    }

    //endregion

    //region Savers

    private fun showSaveOptions(view: View) {
        // The order of the items matters: index 0 is PDF, matching SAVE_AS_PDF, and any other
        // index saves as JPG.
        AlertDialogBuilder(requireContext())
            .setItems(arrayOf(
                getString(ScannerStrings.OPTION_PDF),
                getString(ScannerStrings.OPTION_JPG)
            ), ::onSaveOptionSelected)
            .setTitle(ScannerStrings.DIALOG_TITLE)
            .show()
    }

    /**
     * Sets SAVING in both the saved state and the LiveData, so the locked UI also comes back after
     * process recreation.
     */
    private fun onSaveOptionSelected(dialog: DialogInterface, selectedOption: Int) {
        val saveAsPdf = selectedOption == SAVE_AS_PDF

        previewViewModel.savedState[STATE_PREVIEW] = ScannerPhase.SAVING
        previewViewModel.previewState.value = ScannerPhase.SAVING // trigger update UI state

        // The scans directory is filesDir plus the configured relative path; mkdirs creates any
        // missing folders, and its result is not checked.
        val scansDir = File(requireContext().filesDir, scanViewModel.getScanOptions().relativePath).apply { mkdirs() }

        if (saveAsPdf) {
            // The PDF work runs on the IO dispatcher.
            lifecycleScope.launch(Dispatchers.IO) {
                SavePdfAction(
                    this@PreviewFragment,
                    scansDir
                ).save()
            }
        } else {
            // One timestamp is shared by all pages in a save, and the index counts only
            // file-scheme pages, so names run IMG_SCAN_<yyyyMMdd_HHmmss>_0.jpeg, _1 and so on,
            // while non-file Uris are skipped.
            val now = createTimestamp()
            val scandPageUris = mutableListOf<Uri>()
            // Copy each file page individually to the scans directory.
            scanViewModel.pages.filter { it.scheme == ContentResolver.SCHEME_FILE }.forEachIndexed { index, pageUri ->
                val src = pageUri.toFile()
                // Create the file with the required scan as name.
                val scanName = "IMG_SCAN_${now}_${index}.jpeg"
                val dst = File(scansDir, scanName)
                // overwrite = true means a second save within the same second replaces files that
                // have the same names.
                src.copyTo(dst, overwrite = true)
                scandPageUris.add(Uri.fromFile(dst))
            }

            // Scanning has been successful if we have at least one page.
            val hasResults = scandPageUris.isNotEmpty()
            // If no file page was copied, the result is NONE with RESULT_CANCELED rather than JPG
            // with RESULT_OK.
            val scanResultType = if (hasResults) ScanResultType.JPG else ScanResultType.NONE
            val scanResultCode = if (hasResults) Activity.RESULT_OK else Activity.RESULT_CANCELED
            // Reporting is deferred until the fragment is STARTED.
            lifecycleScope.launchWhenStarted {
                SetEditingResultAction(
                    scandPageUris,
                    scanResultType,
                    this@PreviewFragment,
                    scanResultCode
                ).run()
            }
        }
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale, so file names stay consistent.
     */
    internal fun createTimestamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    //endregion

    //region PDF Creator

    class PdfDocumentContract : ActivityResultContracts.CreateDocument("application/pdf")

    /**
     * A file was picked for saving the document, or null if none was picked.
     */
    private fun onPdfLocationChosen(documentUri: Uri?) {
        // A null Uri means the picker was dismissed, so the screen goes back to PREVIEWING.
        if (documentUri != null) {
            // Update progress indicator.
            binding!!.progressIndicator.setProgressCompat(100, true)
            Log.d(TAG, "Created document uri=$documentUri")
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // If openOutputStream returns null, none of the export steps run.
                    val outputStream = requireActivity().contentResolver.openOutputStream(documentUri)
                    if (outputStream != null) {
                        // use closes the stream even when the export throws; the pages are deleted
                        // only after the PDF has been written, and the result is set last.
                        outputStream.use {
                            it.exportToPdf()
                            // Delete scan session pages.
                            scanViewModel.deleteAllPages()
                            // Keeps read access to the created document after this session.
                            requireActivity().contentResolver.takePersistableUriPermission(documentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            this@PreviewFragment.setEditingResultAndFinish(Activity.RESULT_OK, documentUri, ScanResultType.PDF)
                        }
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so the coroutine still cancels normally instead of
                    // being logged as an export failure.
                    if (e is CancellationException) throw e
                    Log.e(TAG, "PDF export failed", e)
                    // LiveData.setValue must run on the main thread, so the reset to PREVIEWING
                    // switches away from the IO dispatcher.
                    withContext(Dispatchers.Main) {
                        previewViewModel.savedState[STATE_PREVIEW] = ScannerPhase.PREVIEWING
                        previewViewModel.previewState.value = ScannerPhase.PREVIEWING
                    }
                }
            }
        } else {
            Log.d(TAG, "PDF document not saved")
            previewViewModel.savedState[STATE_PREVIEW] = ScannerPhase.PREVIEWING
            previewViewModel.previewState.value = ScannerPhase.PREVIEWING
        }
    }

    /**
     * The receiver is the destination stream; coroutineScope returns only after every coroutine
     * started in its block has finished, so the stream stays open until then.
     */
    internal suspend fun OutputStream.exportToPdf() {
        val context = requireContext()
        val imageUris = scanViewModel.pages
        val progressCallback = ExportProgressCollector(this@PreviewFragment)

        // Wait until all images are exported to PDF.
        coroutineScope {
            CreatePdfContinuation(
                progressCallback,
                context,
                imageUris,
                this@exportToPdf
            ).createPdf()
        }
    }

    /**
     * It can be called from the IO coroutine, and launching on lifecycleScope moves the result
     * handling onto the main dispatcher once the fragment is STARTED.
     */
    internal fun setEditingResultAndFinish(resultCode: Int, resultUri: Uri, scanResultType: ScanResultType) {
        lifecycleScope.launchWhenStarted {
            SetEditingResultAction(
                uris = listOf(resultUri),
                type = scanResultType,
                fragment = this@PreviewFragment,
                resultCode = resultCode
            ).run()
        }
    }

    //endregion

    companion object {
        const val TAG = "rt-scan-preview"
        private const val STATE_SCANS = "realtimes.scanner.scans"
        private const val STATE_RESCAN = "realtimes.scanner.rescan"
        private const val STATE_PREVIEW = "realtimes.scanner.preview.state"
        /**
         * Must match the position of the PDF item in the array built by showSaveOptions.
         */
        private const val SAVE_AS_PDF = 0
    }

    /**
     * Dropping binding here stops the fragment from holding on to destroyed views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Setting binding to null again here has no further effect; it is already null from
        // onDestroyView.
        binding = null
    }
}
