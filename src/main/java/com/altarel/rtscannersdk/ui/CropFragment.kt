/*
 * Shows a captured photo, lets the user adjust a four-corner crop outline, then crops and enhances
 * it in the background and stores the result as a scan page. onCreateView reads scan options from
 * the host activity's intent, starts loading the image into EdgeDetectViewModel, and collects its
 * bitmap, edge and crop-state flows while the view is started. Each crop step is published through
 * cropState, and updateViewState turns each CropStatus into a progress value, a status text and
 * button enablement. On DONE the cropped file goes into the shared ScanViewModel page list, and
 * navigation then leads either to the preview or back to the scanner.
 */
package com.altarel.rtscannersdk.ui

import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.net.toFile
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navGraphViewModels
import app.scanner.CropFragmentArgs
import app.scanner.CroppingState
import app.scanner.EdgeDetectViewModel
import app.scanner.NavDestinations
import app.scanner.Quadrilateral
import app.scanner.R
import app.scanner.ScanViewModel
import databinding.CropBinding
import com.altarel.rtscannersdk.CropAndEnhanceCoroutine
import com.altarel.rtscannersdk.CropNavigateToPreviewLambda
import com.altarel.rtscannersdk.CropNavigateToScannerLambda
import com.altarel.rtscannersdk.CropStatus
import com.altarel.rtscannersdk.LoadImageCoroutine
import com.altarel.rtscannersdk.ScanOptions
import com.altarel.rtscannersdk.ScanType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CropFragment : Fragment() {
    /**
     * Scoped to the scanner navigation graph, so every destination in that graph shares this
     * instance and its pages list across navigation.
     */
    private val scanViewModel: ScanViewModel by navGraphViewModels(NavDestinations.scannerNavGraph)
    /**
     * Scoped to this fragment alone; it holds the loaded bitmap, the detected edges, the crop
     * progress and a saved-state map.
     */
    private val cropViewModel: EdgeDetectViewModel by viewModels()
    private val args: CropFragmentArgs by navArgs()

    /**
     * Non-null only from onCreateView until the view is destroyed; every binding!! below relies on
     * a live view.
     */
    private var binding: CropBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The options arrive as a Parcelable nested inside a Bundle extra. A missing activity,
        // intent, bundle or options entry each falls back to a default ScanOptions().
        val scanOptions = activity?.intent?.let { intent ->
            intent.getParcelableExtra<Bundle>("com.altarel.scanner.options.extra.bundle")
                ?.getParcelable<ScanOptions>("com.altarel.scanner.options.extra")
        } ?: ScanOptions()
        // Kept in saved state so that updateViewState can later read the scan type to pick the
        // SAVING text.
        cropViewModel.savedState["realtimes.scanner.options"] = scanOptions

        // Set up binding
        binding = CropBinding.inflate(layoutInflater, container, false)

        val photoUri = args.photoUri.toUri()
        val saveToFile = args.saveToFileUri.toUri()
        // toFile() accepts only file-scheme URIs and throws IllegalArgumentException for any other
        // scheme, such as content.
        cropViewModel.savedState["realtimes.scanner.crop.save.file"] = saveToFile.toFile().absolutePath

        var context = requireContext()
        // Launched in the view model's scope rather than the view's, so loading is not cancelled
        // when the view is destroyed. Its results reach the UI through bitmapState and edgesState,
        // collected below.
        cropViewModel.viewModelScope.launch(Dispatchers.IO) {
            LoadImageCoroutine(context, photoUri, cropViewModel)()
        }

        val cropButton = binding!!.cropButton

        fun onCropClick(v: View) {
            // Clicking does nothing until the crop view has a rectangle. The state is set to
            // CROPPING before the work is launched, so the cropState collector disables both
            // buttons at once.
            val cropRectangle = binding!!.cropView.cropRectangle ?: return;
            val context = requireContext()
            cropViewModel.cropState.value = CroppingState(CropStatus.CROPPING, null)

            cropViewModel.bitmapState.value?.let {
                cropViewModel.viewModelScope.launch(Dispatchers.IO) {
                    CropAndEnhanceCoroutine(cropViewModel, it, cropRectangle, context).invoke()
                }
            }
        }

        cropButton.setOnClickListener(::onCropClick)

        // Publishes a result without RT_SCANNER_CROPPED_SCAN_FILE when the view is created, so a
        // listener at this point sees no cropped file.
        setFragmentResult("RT_SCANNER_CROPPED_SCAN", Bundle())

        val backButton = binding!!.backButton

        fun onBackClick(v: View) {
            findNavController().popBackStack()
        }

        backButton.setOnClickListener(::onBackClick)

        // repeatOnLifecycle cancels this collection at STOPPED and restarts it at the next
        // STARTED, so the view is touched only while it is visible.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                cropViewModel.bitmapState.collect { bitmap ->
                    // Update view
                    binding!!.imageView.setImageBitmap(bitmap)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                cropViewModel.edgesState.collect { edges ->
                    var edgesToDraw = edges
                    val bitmap = cropViewModel.bitmapState.value
                    // Draws either the detected edges or, if there are none yet but a non-empty
                    // bitmap is loaded, a default outline. With no edges and no bitmap, or a
                    // zero-sized bitmap, the crop view is left unchanged.
                    if (edgesToDraw != null || (bitmap != null && bitmap.width > 0 && bitmap.height > 0)) {
                        if (edgesToDraw == null && bitmap != null) {
                            // Calculate screen quad corners based on actual image bounds
                            val imageWidth = bitmap.width
                            val imageHeight = bitmap.height

                            // The default corners are the fractions 0.2 and 0.8 on each axis,
                            // passed together with the bitmap's pixel size, giving an inset
                            // outline in clockwise order from the top-left.
                            edgesToDraw = Quadrilateral(imageWidth, imageHeight, listOf(
                                PointF(0.2f, 0.2f),   // top-left
                                PointF(0.8f, 0.2f),   // top-right
                                PointF(0.8f, 0.8f),   // bottom-right
                                PointF(0.2f, 0.8f)    // bottom-left
                            ))
                        }
                        // The !! holds because this branch is entered only when the edges were
                        // non-null or were just assigned above.
                        binding!!.cropView.updateCropRectangle(edgesToDraw!!)
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                cropViewModel.cropState.collect { state ->
                    // Update the UI based on the new state
                    updateViewState(state)
                }
            }
        }

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so the fragment does not keep the destroyed view hierarchy.
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    /**
     * A null cropFile produces a result bundle that has no file key.
     */
    internal fun setResult(cropFile: String?) {
        val bundle = Bundle()
        if (cropFile != null) {
            bundle.putString("RT_SCANNER_CROPPED_SCAN_FILE", cropFile)
        }
        setFragmentResult("RT_SCANNER_CROPPED_SCAN", bundle)
    }

    private fun updateViewState(state: CroppingState) {
        // Progress runs 0, 25, 50, 75, then 85 or 88, 95 and 100. NOT_STARTED hides the progress
        // views and enables both buttons again; every other status disables them.
        when(state.progress) {
            CropStatus.NOT_STARTED -> {
                binding!!.progressContainer.isVisible = false
                binding!!.progressIndicator.isVisible = false
                binding!!.backButton.isEnabled = true
                binding!!.cropButton.isEnabled = true
            }
            CropStatus.SAVING -> {
                // SAVING resets progress to 0 and chooses the photo or document saving text from
                // the stored scan type, which defaults to a fresh ScanOptions() if none is stored.
                binding!!.progressIndicator.setProgressCompat(0, true)
                val scanOptions: ScanOptions = cropViewModel.savedState.get("realtimes.scanner.options") ?: ScanOptions()
                if (scanOptions.scanType == ScanType.PHOTO) {
                    binding!!.statusText.setText(R.string.rts_scanner_photo_saving)
                } else {
                    binding!!.statusText.setText(R.string.rts_scanner_document_saving)
                }
                binding!!.progressContainer.isVisible = true
                binding!!.progressIndicator.isVisible = true
                binding!!.backButton.isEnabled = false
                binding!!.cropButton.isEnabled = false
            }
            CropStatus.ENHANCING_PHOTO_1 -> {
                // ENHANCING_PHOTO_1 leaves the status text unchanged, so whatever text the
                // previous state set stays visible.
                binding!!.progressIndicator.setProgressCompat(25, true)
                binding!!.progressContainer.isVisible = true
                binding!!.progressIndicator.isVisible = true
                binding!!.backButton.isEnabled = false
                binding!!.cropButton.isEnabled = false
            }
            CropStatus.CROPPING -> {
                binding!!.progressIndicator.setProgressCompat(50, true)
                binding!!.statusText.setText(R.string.rts_scanner_cropping)
                binding!!.progressContainer.isVisible = true
                binding!!.progressIndicator.isVisible = true
                binding!!.backButton.isEnabled = false
                binding!!.cropButton.isEnabled = false
            }
            CropStatus.CROPPING_EDGES -> {
                binding!!.progressIndicator.setProgressCompat(75, true)
                binding!!.statusText.setText(R.string.rts_scanner_cropping)
                binding!!.progressContainer.isVisible = true
                binding!!.progressIndicator.isVisible = true
                binding!!.backButton.isEnabled = false
                binding!!.cropButton.isEnabled = false
            }
            CropStatus.ENHANCING_PHOTO_2 -> {
                binding!!.progressIndicator.setProgressCompat(88, true)
                binding!!.statusText.setText(R.string.rts_scanner_cropping)
                binding!!.progressContainer.isVisible = true
                binding!!.progressIndicator.isVisible = true
                binding!!.backButton.isEnabled = false
                binding!!.cropButton.isEnabled = false
            }
            CropStatus.ENHANCING_DOCUMENT -> {
                binding!!.progressIndicator.setProgressCompat(85, true)
                binding!!.statusText.setText(R.string.rts_scanner_document_saving)
                binding!!.progressContainer.isVisible = true
                binding!!.progressIndicator.isVisible = true
                binding!!.backButton.isEnabled = false
                binding!!.cropButton.isEnabled = false
            }
            CropStatus.ENHANCING_PHOTO_3 -> {
                binding!!.progressIndicator.setProgressCompat(95, true)
                binding!!.statusText.setText(R.string.rts_scanner_photo_written)
                binding!!.progressContainer.isVisible = true
                binding!!.progressIndicator.isVisible = true
                binding!!.backButton.isEnabled = false
                binding!!.cropButton.isEnabled = false
            }
            CropStatus.DONE -> {
                binding!!.progressIndicator.setProgressCompat(100, true)
                binding!!.statusText.setText(R.string.rts_scanner_photo_written)
                binding!!.progressContainer.isVisible = true
                binding!!.progressIndicator.isVisible = true

                // Store the cropped scan, replacing the page being edited or appending a new one
                val uri = state.cropFile!!.toUri()
                // scanIndex may equal the page count, which means append. With 3 pages, index 3
                // appends a new page and index 1 replaces the second one. Any value outside 0..3
                // makes check throw IllegalStateException.
                val scansSize = scanViewModel.pages.size
                val scanIndex = scanViewModel.getScanPageIndex()
                check(scanIndex >= 0 && scanIndex <= scansSize) {
                    "Invalid scan index=" + scanViewModel.getScanPageIndex() + ", scansSize=" + scanViewModel.pages.size
                }
                // Photo mode keeps exactly one page: the first crop adds it, and later crops
                // overwrite index 0.
                if (scanViewModel.getScanOptions().scanType == ScanType.PHOTO) {
                    if (scanViewModel.pages.size == 0) {
                        scanViewModel.pages.add(uri)
                    } else {
                        scanViewModel.pages[0] = uri
                    }
                } else {
                    val pageIndex = scanViewModel.getScanPageIndex()
                    if (pageIndex == scanViewModel.pages.size) {
                        scanViewModel.pages.add(uri)
                    } else {
                        scanViewModel.pages[pageIndex] = uri
                    }
                    // Trace: with 2 pages and index 2, the page is appended, lastScanIndex becomes
                    // 2 and scanPageIndex becomes 3, so the next capture appends again.
                    scanViewModel.setLastScanIndex(scanViewModel.getScanPageIndex())
                    scanViewModel.setScanPageIndex(scanViewModel.pages.size)
                }
                // Writes the updated list to the scan view model's saved state so the pages can be
                // restored.
                scanViewModel.savedState["realtimes.scanner.scans"] = scanViewModel.pages
                val progressUpdate = state.cropFile

                // Since && binds tighter than ||, this goes to the preview on a rescan, in photo
                // mode, or when a document scan has reached pageLimit. In every other case it
                // returns to the scanner with the cropped file.
                if (scanViewModel.isRescan() || scanViewModel.getScanOptions().scanType == ScanType.PHOTO
                    || scanViewModel.isDocumentScan() && scanViewModel.pages.size == scanViewModel.pageLimit) {
                    if (scanViewModel.isRescan()) {
                        // Clears the rescan flag and points the page index past the last page, so
                        // a later capture appends rather than replaces.
                        scanViewModel.savedState["realtimes.scanner.rescan"] = false
                        scanViewModel.setScanPageIndex(scanViewModel.pages.size)
                    }
                    // launchWhenStarted holds navigation back until the fragment is at least
                    // STARTED.
                    lifecycleScope.launchWhenStarted {
                        CropNavigateToPreviewLambda(this@CropFragment).run()
                    }
                } else {
                    lifecycleScope.launchWhenStarted {
                        CropNavigateToScannerLambda(this@CropFragment, progressUpdate!!).run()
                    }
                }
                // The buttons are disabled after DONE, then the state is reset so this page is
                // stored and navigation launched only once.
                binding!!.backButton.isEnabled = false
                binding!!.cropButton.isEnabled = false
                cropViewModel.cropState.value = CroppingState(CropStatus.NOT_STARTED, null)
            }
        }
    }

    companion object {
    }
}
