package com.altarel.rtscannersdk.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.lifecycleScope
import androidx.navigation.navGraphViewModels
import app.scanner.ScanAnimationEndListener
import app.scanner.setImageFromUri
import com.altarel.rtscannersdk.ScannerNavigateToPreviewLambda
import com.altarel.rtscannersdk.ScannerSetEditingResultLambda
import com.altarel.rtscannersdk.navigateToCrop as navigateToCropCoroutine
import com.altarel.rtscannersdk.navigateToHelp
import com.altarel.rtscannersdk.NavigatePermissionsContinuation
import app.scanner.BitmapUtils
import app.scanner.CameraBindingTask
import app.scanner.NavDestinations
import app.scanner.PageLimits
import app.scanner.PhotoCaptureCallback
import app.scanner.ScanViewModel
import databinding.ScannerBinding
import com.altarel.rtscannersdk.PhotoCropper
import com.altarel.rtscannersdk.PhotoScanner
import com.altarel.rtscannersdk.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import scanner.DialogStrings
import scanner.ScannerDrawables
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ScannerFragment : Fragment() {


    /**
     * Active binding to the scanner UI layout.
     */
    internal var binding: ScannerBinding? = null




    /**
     * Single-threaded executor, created in onViewCreated.
     */
    internal var scanExecutor: ExecutorService? = null

    /**
     * CameraX ImageCapture use case used to take photos.
     */
    internal var imageCapture: ImageCapture? = null

    /**
     * CameraX ImageAnalysis use case.
     */
    internal var imageAnalyzer: ImageAnalysis? = null

    // ========================================
    // PRIVATE FIELDS - Capture State
    // ========================================

    /**
     * Number of hold steps completed while waiting to capture (0-10).
     * Updated during capture animation.
     */
    private var captureProgress = 0

    /**
     * Shared ViewModel for scan session state.
     * Scoped to the navigation graph so the scan session state (e.g. scan pages, mode, etc.) is shared between its screens.
     */
    internal val viewModel: ScanViewModel by navGraphViewModels(NavDestinations.SCANNER_GRAPH)


    /**
     * Helper for cropping scanned photos.
     */
    val photoCropper = PhotoCropper()

    /**
     * Helper for scanning photos.
     */
    val photoScanner = PhotoScanner()


    /**
     * Current state of the scanner UI.
     * Tracks progress through scan workflow (not capturing → waiting → capturing → cropping → finished → animating).
     */

    private var captureState = CaptureState.NOT_CAPTURING

    /**
     * Represents the state of photo capture and edge scanning process.
     * Flow: NOT_CAPTURING → WAITING (hold button) → CAPTURING → CROPPING → SCANNING_FINISHED → ANIMATING_SCAN
     */
    enum class CaptureState {
        /**
         * Initial state - camera is active and ready for user interaction.
         */
        NOT_CAPTURING,

        /**
         * User is holding the capture button - showing progress ring animation.
         * After the hold completes, transitions to CAPTURING.
         */
        WAITING,

        /**
         * Photo is being captured from the camera.
         */
        CAPTURING,

        /**
         * Captured photo is being cropped.
         */
        CROPPING,

        /**
         * Scanning completed - the scanned image is ready to be animated.
         */
        SCANNING_FINISHED,

        /**
         * The scanned image is being animated into the page preview.
         */
        ANIMATING_SCAN,
    }


    // ========================================
    // PRIVATE METHODS
    // ========================================


    /**
     * Returns the directory for temporary scan files.
     * Creates the directory if it doesn't exist.
     * Falls back to cache directory if creation fails.
     *
     */
    internal fun tempScanDirectory(): File {
        // Captures go to cacheDir/RTSDK/scans.
        val dir = File(File(requireActivity().cacheDir, "RTSDK"), "scans")

        var result: File
        try {
            // mkdirs returns false when the directory already exists, so exists() is checked
            // before falling back to cacheDir.
            result = if (dir.mkdirs())
                dir
            else if (dir.exists())
                dir
            else
                requireActivity().cacheDir
        } catch (e: SecurityException) {
            Log.e("RT-SCANNER", "Invalid save directory $dir")
            result = requireActivity().cacheDir
        }
        return result
    }

    /**
     * Stops the camera by unbinding all use cases.
     * Safe to call multiple times - checks if provider is available before unbinding.
     */
    internal fun stopCamera() {
        try {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
            // get() is called only on a completed future, so stopping never blocks. If the
            // provider is not ready yet, nothing is unbound.
            if (cameraProviderFuture.isDone) {
                val cameraProvider = cameraProviderFuture.get()
                cameraProvider.unbindAll()
            }
        } catch (e: Exception) {
            Log.e("RT-SCANNER", "Error stopping camera", e)
        }
    }

    /**
     * Cancels rescan mode and resets state.
     * Called when user exits rescan flow or navigates back.
     */
    private fun cancelRescan() {
        // Leaving a rescan clears the flag and sets the scan index to pages.size, one past the
        // last page.
        if (viewModel.isRescan()) {
            viewModel.savedState[KEY_RESCAN] = false
            viewModel.setScanPageIndex(viewModel.pages.size)
        }
    }

    /**
     * Debug log hook; does nothing.
     */
    internal fun dbgLog(message: String) {
    }

    /**
     * Sets the capture state and refreshes the UI.
     */
    internal fun changeCaptureState(state: CaptureState) {
        captureState = state
        updateUi()
    }

    /**
     * Animates the scanned image from the center of the screen into the page preview.
     */
    internal fun animateScan(uri: Uri) {
        // The animation may only start once from SCANNING_FINISHED. Calling it in any other state
        // throws IllegalStateException.
        check(captureState == CaptureState.SCANNING_FINISHED) {
            "Cannot animate scan, captureState=$captureState"
        }
        captureState = CaptureState.ANIMATING_SCAN
        updateUi()

        val ui = binding!!

        ui.imageScanAnimation.setImageBitmap(BitmapUtils.loadBitmap(requireContext(), uri))
        ui.imageScanAnimation.visibility = View.VISIBLE

        // Target area of the page preview, in the coordinates of the animated image's parent
        val left = ui.layoutPagePreview.x + ui.imagePagePreview.x
        val top = ui.layoutPagePreview.y + ui.imagePagePreview.y
        val target = RectF(
            left,
            top,
            left + ui.imagePagePreview.width,
            top + ui.imagePagePreview.height
        )

        // The offset moves the image's center onto the target's center. Example: target center x
        // 100, image x 300, width 200 gives 100 - 300 - 100 = -300.
        val offsetX = target.centerX() - ui.imageScanAnimation.x - ui.imageScanAnimation.width / 2f
        val offsetY = target.centerY() - ui.imageScanAnimation.y - ui.imageScanAnimation.height / 2f

        val imageView = ui.imageScanAnimation
        val targetHeight = target.height()
        val drawable = imageView.drawable
        var scale = 1f
        if (drawable != null) {
            // The view and drawable aspect ratios decide which side limits the image inside the
            // view. If the image is relatively taller than the view, it fills the view height.
            val viewRatio = imageView.width.toFloat() / imageView.height
            val imageRatio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight

            // Height at which the image is shown inside the view
            val shownHeight = if (imageRatio <= viewRatio)
                imageView.height.toFloat()
            else if (imageRatio < 1f)
                // Width-limited portrait image: view 1000x2000 (ratio 0.5) with a 3000x4000 image
                // (ratio 0.75) gives a shown height of 1000 / 0.75 ≈ 1333.
                imageView.width / imageRatio
            else
                imageView.width / imageRatio

            // The scale makes the shown image as tall as the page preview. Example: a target 200
            // px high over a shown height of 1333 px gives about 0.15.
            scale = targetHeight / shownHeight
        }

        val animator = ui.imageScanAnimation.animate().apply {
            // After a 250 ms pause, the translation and scale run together over 500 ms.
            setStartDelay(250L)
            setDuration(500L)
            translationY(offsetY)
            translationX(offsetX)
            scaleX(scale).scaleY(scale)
        }
        animator.setListener(ScanAnimationEndListener(this))
    }

    /**
     * Opens the crop screen for the captured photo.
     */
    internal fun navigateToCrop(photoUri: Uri, scanUri: Uri) {
        lifecycleScope.launchWhenStarted {
            this@ScannerFragment.navigateToCropCoroutine(photoUri, scanUri)
        }
    }

    /**
     * Hands the given result code to the host activity on the main thread.
     */
    internal fun setEditingResultAndFinish(result: Int) {
        // The result is always handed to the host on the main thread, whichever thread calls this.
        lifecycleScope.launch(Dispatchers.Main) {
            ScannerSetEditingResultLambda(this@ScannerFragment, result).run()
        }
    }


    /**
     * Requests the host [Activity][android.app.Activity] to finish the scanning session without returning a result.
     *
     * Steps:
     *
     * 1. Deletes all scanned pages through [ScanViewModel].
     * 2. Fires [Activity.RESULT_CANCELED], which allows the host app
     * to know the session was aborted.
     *
     */
    private fun cancelScanAndExit() {
        // Pages are deleted before the cancelled result is posted, so the host never receives a
        // session that still has pages.
        viewModel.deleteAllPages()
        lifecycleScope.launch(Dispatchers.Main) {
            ScannerSetEditingResultLambda(this@ScannerFragment, Activity.RESULT_CANCELED).run()
        }
    }

    /**
     * Starts the capture process when the user presses the capture button.
     *
     * Steps:
     * 1. Switches UI feedback to "waiting" mode and increments progress in 50ms steps, ten steps in total.
     * 2. Once hold time expires, transitions UI to "capturing" state.
     * 3. Takes a picture using [ImageCapture] and saves it to [tempScanDirectory].
     * 4. Hands the result to [PhotoCaptureCallback].
     */
    private suspend fun startCapturing() {
        // A second touch-down while a hold or capture is already running is ignored, so only one
        // capture runs at a time.
        if (captureState != CaptureState.NOT_CAPTURING) return


        var progress = 0
        captureProgress = progress
        captureState = CaptureState.WAITING
        updateUi()
        // Ten steps of 50 ms make a hold of about 500 ms before the photo is taken. After each
        // step the state is checked again. Releasing the button sets NOT_CAPTURING, which makes
        // this return without capturing.
        while (++progress <= 10) {
            delay(50)
            captureProgress = progress
            updateUi()
            if (captureState != CaptureState.WAITING) {
                return
            }
        }

        // This is checked again after the loop so that a state change during the last delay still
        // stops the capture.
        if (captureState == CaptureState.WAITING) {
            captureState = CaptureState.CAPTURING
            updateUi()

            val imageCaptureElement = imageCapture
            // No picture is taken until the camera binding has set imageCapture.
            if (imageCaptureElement != null) {

                // Every capture reuses the same file name in the scan directory.
                val photoFile = File(tempScanDirectory(), "scan.jpg")

                Log.v("RT-SCANNER", "RT Photo Scanner - scan photo")

                val options = ImageCapture.OutputFileOptions
                    .Builder(photoFile)
                    .build()

                // The capture callback runs on the main thread, so it can update the UI directly.
                imageCaptureElement.takePicture(
                    options,
                    ContextCompat.getMainExecutor(requireContext()),
                    PhotoCaptureCallback(this, photoFile),
                )
            }
        }
    }


    /**
     * Updates the UI based on the current capture state and pages count.
     *
     * This handles the visibility of containers, buttons, icons and texts.
     */
    fun updateUi() {

        val ui = binding!!

        // Update panel option
        ui.buttonDone.visibility =
            if (viewModel.pages.size == 0)
                View.GONE
            else
                View.VISIBLE

        // The page count shows only for document scans with more than one page, and never during a
        // rescan.
        ui.textPageCount.visibility =
            if (viewModel.isDocumentScan() && (viewModel.pages.size > 1) && !viewModel.isRescan())
                View.VISIBLE
            else
                View.INVISIBLE

        ui.imagePagePreview.visibility =
            if (viewModel.pages.size > 0)
                View.VISIBLE
            else
                View.INVISIBLE

        ui.textPageCount.text = viewModel.pages.size.toString()

        when (captureState) {
            // Take picture only state
            CaptureState.NOT_CAPTURING -> {

                // Set scan state ui
                ui.captureHint.visibility = View.VISIBLE
                ui.layoutProgress.visibility = View.GONE


                // Set capture button state
                ui.buttonCapture.setImageResource(
                    ScannerDrawables.ICON_CAPTURE
                )

                // Set progress bar at zero
                ui.progressCapture.setProgressCompat(0, false)
                ui.buttonCapture.isEnabled = true
                ui.buttonCapture.visibility = View.VISIBLE
            }

            // Hold to capture state
            CaptureState.WAITING -> {

                // Set scan state ui
                ui.captureHint.visibility = View.VISIBLE
                ui.layoutProgress.visibility = View.VISIBLE

                // Set capture button state
                ui.buttonCapture.setImageResource(
                    ScannerDrawables.ICON_WAITING
                )

                // Set progress bar
                ui.progressCapture.setProgressCompat(
                    (captureProgress * 18) / 2,
                    true
                )

                ui.buttonCapture.isEnabled = true
                ui.buttonCapture.visibility = View.VISIBLE
            }

            // Capturing state
            CaptureState.CAPTURING -> {

                // Set scan state ui
                ui.captureHint.visibility = View.VISIBLE
                ui.layoutProgress.visibility = View.VISIBLE

                // Set progress bar
                ui.progressCapture.setProgressCompat(
                    99,
                    true
                )

                // Set capture button state
                ui.buttonCapture.setImageResource(
                    ScannerDrawables.ICON_CAPTURE
                )

                ui.buttonCapture.isEnabled = true
                ui.buttonCapture.visibility = View.VISIBLE
            }

            // Cropping state
            CaptureState.CROPPING -> {

                // Set scan state ui
                ui.captureHint.visibility = View.INVISIBLE
                ui.layoutProgress.visibility = View.VISIBLE

                // Set progress bar
                ui.progressCapture.setProgressCompat(
                    100,
                    true
                )

                // Set capture button state
                ui.buttonCapture.setImageResource(
                    ScannerDrawables.ICON_CAPTURE
                )

                ui.buttonCapture.isEnabled = true
                ui.buttonCapture.visibility = View.INVISIBLE
            }

            // Scan finished state
            CaptureState.SCANNING_FINISHED -> {

                // Set scan state ui
                ui.captureHint.visibility = View.INVISIBLE
                ui.layoutProgress.visibility = View.GONE


                // Set capture button state
                ui.buttonCapture.setImageResource(
                    ScannerDrawables.ICON_CAPTURE
                )

                ui.buttonCapture.isEnabled = true
                ui.buttonCapture.visibility = View.INVISIBLE
            }

            // Scan animating state
            CaptureState.ANIMATING_SCAN -> {

                // Set scan state ui
                ui.captureHint.visibility = View.INVISIBLE
                ui.layoutProgress.visibility = View.GONE

                // Set capture button state
                ui.buttonCapture.setImageResource(
                    ScannerDrawables.ICON_CAPTURE
                )

                ui.buttonCapture.isEnabled = true
                ui.buttonCapture.visibility = View.INVISIBLE

                // Set panel state
                ui.buttonDone.visibility = View.VISIBLE

            }
        }

    }

    /**
     * Listens for the cropped scan result and animates it into the page preview.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The listener is registered in onCreate so that it is tied to the fragment rather than to
        // one view.
        setFragmentResultListener(RT_SCANNER_CROPPED_SCAN) { key, bundle ->

            val scannedFile = bundle.getString(RT_SCANNER_CROPPED_SCAN_FILE)
            // A missing file or a different key returns the screen to NOT_CAPTURING so the user
            // can capture again.
            if (key != RT_SCANNER_CROPPED_SCAN || scannedFile == null) {
                captureState = CaptureState.NOT_CAPTURING
                updateUi()
                return@setFragmentResultListener
            }

            // Without a view the result is dropped. Otherwise the animation is deferred to a
            // global layout listener on the root view.
            binding?.let { ui ->
                val uri = scannedFile.toUri()
                val listener = ScanLayoutListener(this, uri)
                ui.root.viewTreeObserver.addOnGlobalLayoutListener(listener)
            }
        }
    }

    /**
     * Creates and returns the fragment's view hierarchy.
     *
     * Sets fullscreen mode by hiding system bars.
     * Shows help on launch unless disabled in preferences.
     *
     *
     * @return Root view of the scanner layout
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {


        // Initialize ViewModel
        viewModel.apply {

            // Save options
            savedState[KEY_OPTIONS] =
                activity?.intent?.getParcelableExtra<Bundle>(ACTIVITY_OPTIONS_BUNDLE_EXTRA)
                    ?.getParcelable<ScanOptions>(ACTIVITY_OPTIONS_EXTRA)
                    ?: ScanOptions()

            // Set page limit
            pageLimit = PageLimits.PageLimitCalculator.calculate(requireContext())
        }

        binding = ScannerBinding.inflate(layoutInflater, container, false)

        // Hide system bars
        try {
            val window = requireActivity().window
            // With decor fitting turned off, the layout draws behind the system bars. The hidden
            // bars come back only briefly on a swipe.
            WindowCompat.setDecorFitsSystemWindows(window, false)

            WindowInsetsControllerCompat(window, binding!!.root).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } catch (e: Exception) {
            Log.e("RT-SCANNER", "Failed to hide system UI", e)
        }

        // Check if help should be shown
        val prefs = requireContext().getSharedPreferences("com.altarel.rtscannersdk", Context.MODE_PRIVATE)
        // The preference defaults to true, so help opens on every launch until the flag is stored
        // as false.
        val shouldShowHelp = prefs.getBoolean("com_altarel_rtscannersdk_pref_help_shown", true)

        if (shouldShowHelp) {
            // launchWhenStarted delays navigation until the fragment is at least STARTED.
            lifecycleScope.launchWhenStarted {

                navigateToHelp()
            }
        }

        updateUi()

        return binding!!.root
    }

    /**
     * Cleans up binding reference to prevent memory leaks.
     */
    override fun onDestroy() {
        super.onDestroy()
        scanExecutor?.shutdown()
        scanExecutor = null
        binding = null
    }


    override fun onResume() {
        super.onResume()

        // Returning to the screen drops any unfinished hold or capture state.
        captureState = CaptureState.NOT_CAPTURING
    }

    /**
     * Starts binding the camera when the permission is granted, otherwise asks for it.
     * Binds all UI event listeners (button touch, help, close, preview).
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Without the camera permission the camera is not bound and the permission screen opens
        // instead.
        if (FragmentPermissions.hasPermission(requireContext())) {
            // Sets up the camera and capture button
            val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
            cameraProviderFuture.addListener(
                CameraBindingTask(cameraProviderFuture, this),
                ContextCompat.getMainExecutor(requireContext())
            )
        } else {
            lifecycleScope.launchWhenStarted {
                NavigatePermissionsContinuation(this@ScannerFragment).navigateToPermissions()
            }
        }

        val ui = binding!!

        // Capture button listeners
        ui.buttonCapture.setOnTouchListener(this::processCaptureTouch)
        ui.buttonHelp.setOnClickListener(this::onNavigateBackClick)
        ui.buttonClose.setOnClickListener(this::onCloseClick)
        ui.buttonDone.setOnClickListener(this::onRescanClick)
        ui.imagePagePreview.setOnClickListener(this::onRetryClick)

        setPreviewImage(
            viewModel.let {

                // During a rescan the preview shows the page being rescanned, so getScanPageIndex
                // must be a valid index into pages. Otherwise it shows the first page, or nothing
                // when there are none.
                if (it.isRescan()) {
                    it.pages[it.getScanPageIndex()]
                } else {
                    it.pages.firstOrNull()
                }
            }
        )

        // Initialize the single-threaded executor for scan operations.
        scanExecutor?.shutdown()
        scanExecutor = Executors.newSingleThreadExecutor()
        // The callback is disabled while onBack handles a press so repeated presses do not stack
        // dialogs. It is re-enabled only through onBackCanceled, when the dialog is cancelled or
        // dismissed.
        var onBackPressedCallback: OnBackPressedCallback? = null

        val requireActivity =
            requireActivity().onBackPressedDispatcher.addCallback(this) {
                // The variable is read inside the lambda, so it must be declared before
                // addCallback and assigned afterwards.
                onBackPressedCallback?.let { it.isEnabled = false }
                onBack { onBackPressedCallback?.let { it.isEnabled = true } }
            }
        onBackPressedCallback = requireActivity

        onBackPressedCallback?.let { it.isEnabled = true }

        // FIT_CENTER keeps the whole camera frame visible inside the preview.
        ui.previewView.scaleType =
            PreviewView.ScaleType.FIT_CENTER
    }

    fun setPreviewImage(file: Uri?) {
        binding!!.imagePagePreview.setImageFromUri(file)
    }

    private fun onNavigateBackClick(view: View) {

        lifecycleScope.launchWhenStarted {
            navigateToHelp()

        }
    }

    fun onBack(onBackCanceled: () -> Unit) {
        if (viewModel.isRescan()) {
            stopCamera()
            cancelRescan()
            lifecycleScope.launchWhenStarted {
                ScannerNavigateToPreviewLambda(this@ScannerFragment).run()
            }

            return
        }

        // Existing pages need a confirmation before they are discarded. With no pages the session
        // ends at once as cancelled.
        if (viewModel.pages.size > 0) {

            MaterialAlertDialogBuilder(requireContext())
                .setTitle(DialogStrings.TITLE)
                .setPositiveButton(DialogStrings.POSITIVE) { di, i ->

                    onDiscardConfirmed(di, i)
                }
                .setNegativeButton(DialogStrings.NEGATIVE) { di, i ->

                    onDialogCancel(onBackCanceled, di, i)
                }
                .setOnDismissListener { onDialogDismissed(onBackCanceled, it) }
                .setMessage(DialogStrings.MESSAGE)
                .show()

            return
        } else {

            viewModel.deleteAllPages()
            lifecycleScope.launch(Dispatchers.Main) {
                ScannerSetEditingResultLambda(
                    this@ScannerFragment,
                    Activity.RESULT_CANCELED
                ).run()
            }
        }
    }

    private fun onDiscardConfirmed(di: DialogInterface, i: Int) {
        // This runs off the main thread. cancelScanAndExit posts the result back to
        // Dispatchers.Main itself.
        lifecycleScope.launch(Dispatchers.Default) {
            cancelScanAndExit()
        }
    }

    private fun onDialogCancel(onBackCanceled: () -> Unit, di: DialogInterface, i: Int) {
        onBackCanceled()
    }

    private fun onDialogDismissed(onBackCanceled: () -> Unit, di: DialogInterface) {
        onBackCanceled()
    }

    private fun processCaptureTouch(view: View, event: MotionEvent): Boolean {
        if (!viewModel.isRescan()) {
            // When a document scan already holds exactly pageLimit pages, a touch opens the
            // preview instead of capturing. A rescan skips this check because it replaces an
            // existing page.
            val documentFull =
                viewModel.isDocumentScan() && viewModel.pages.size == viewModel.pageLimit
            if (documentFull) {
                stopCamera()
                cancelRescan()
                lifecycleScope.launchWhenStarted {
                    ScannerNavigateToPreviewLambda(this@ScannerFragment).run()
                }
                // The touch is consumed here, so no capture starts.
                return true
            }
        }

        var action = event.action

        // Action 0 is ACTION_DOWN and 1 is ACTION_UP. Down starts the hold. Up cancels it only
        // while still WAITING; once CAPTURING has begun, lifting the finger no longer stops the
        // photo.
        if (action != 0) {
            if (action == 1) {
                if (captureState == CaptureState.WAITING) {
                    captureState = CaptureState.NOT_CAPTURING
                    updateUi()
                }
            }

            return false
        } else {
            lifecycleScope.launch {
                startCapturing()
            }

            return false
        }
    }

    private fun onRescanClick(view: View) {
        stopCamera()
        cancelRescan()
        lifecycleScope.launchWhenStarted {
            ScannerNavigateToPreviewLambda(this@ScannerFragment).run()
        }
    }

    private fun onCloseClick(view: View) {
        // The close button passes an empty lambda because there is no back callback state to
        // restore.
        onBack {
        }
    }

    private fun onRetryClick(view: View) {
        stopCamera()
        cancelRescan()
        lifecycleScope.launchWhenStarted {
            ScannerNavigateToPreviewLambda(this@ScannerFragment).run()
        }
    }

    companion object {
        private const val RT_SCANNER_CROPPED_SCAN = "RT_SCANNER_CROPPED_SCAN"
        private const val RT_SCANNER_CROPPED_SCAN_FILE = "RT_SCANNER_CROPPED_SCAN_FILE"
        private const val ACTIVITY_OPTIONS_BUNDLE_EXTRA = "com.altarel.scanner.options.extra.bundle"
        private const val ACTIVITY_OPTIONS_EXTRA = "com.altarel.scanner.options.extra"
        private const val KEY_OPTIONS = "realtimes.scanner.options"
        /**
         * Setting this saved-state key to false ends rescan mode.
         */
        private const val KEY_RESCAN = "realtimes.scanner.rescan"
    }


}
