/*
 * Reacts to the end of a CameraX photo capture. Failure logs, shows a toast and returns the
 * fragment to NOT_CAPTURING; success moves it to CROPPING, picks a target file, then navigates to
 * the crop screen with the saved photo's URI and the target's URI.
 */
package app.scanner

import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageCapture
import androidx.core.net.toFile
import androidx.core.net.toUri
import com.altarel.rtscannersdk.ui.ScannerFragment
import java.io.File

class PhotoCaptureCallback(
	private val fragment: ScannerFragment,
	private val outputFile: File
) : ImageCapture.OnImageSavedCallback {
	override fun onError(exc: ImageCaptureException) {
		Log.e("RT-SCANNER", "Photo capture failed: ${exc.message}", exc)
		Toast.makeText(
			fragment.requireContext(),
			R.string.photo_capture_failed,
			Toast.LENGTH_SHORT
		).show()
		fragment.changeCaptureState(ScannerFragment.CaptureState.NOT_CAPTURING)
	}

	override fun onImageSaved(output: ImageCapture.OutputFileResults) {
		Log.v("RT-SCANNER", "Photo capture succeeded")
		fragment.changeCaptureState(ScannerFragment.CaptureState.CROPPING)

		val savedUri = outputFile.toUri()
		val targetFile = with(fragment) {
			val scanDirectory = tempScanDirectory()
			val scanPageIndex = viewModel.getScanPageIndex()

			// A valid page index reuses that existing page's file as the target.
			if (scanPageIndex in 0 until viewModel.pages.size) {
				viewModel.pages[scanPageIndex].toFile()
			} else {
				// Document scans get numbered files; any other scan uses the fixed name
				// rt_scan.jpg.
				if (viewModel.isDocumentScan()) {
					// Counter 3 gives rt_scan_03.jpg and 12 gives rt_scan_12.jpg; an absent
					// counter counts as 0 and is incremented after each name is built.
					File(
						scanDirectory,
						"rt_scan_${
							if ((viewModel.savedState.get<Int>("realtimes.scanner.capture.index") ?: 0) < 10) {
								"0${viewModel.savedState.get<Int>("realtimes.scanner.capture.index") ?: 0}"
							} else {
								"${viewModel.savedState.get<Int>("realtimes.scanner.capture.index") ?: 0}"
							}
						}.jpg"
					).also {
						viewModel.savedState["realtimes.scanner.capture.index"] = (viewModel.savedState.get<Int>("realtimes.scanner.capture.index") ?: 0) + 1
					}
				} else File(scanDirectory, "rt_scan.jpg")
			}
		}

		fragment.navigateToCrop(
			savedUri,
			targetFile.toUri()
		)
	}
}
