package app.scanner

import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.AspectRatio
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.lifecycleScope
import com.google.common.util.concurrent.ListenableFuture
import com.altarel.rtscannersdk.EdgeAnalyzer
import com.altarel.rtscannersdk.PhotoEdgesCallback
import com.altarel.rtscannersdk.ui.ScannerFragment

class CameraBindingTask(
	val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
	val fragment: ScannerFragment
) : Runnable {
	override fun run() {
		// get() blocks the calling thread until the provider future has completed.
		val cameraProvider = cameraProviderFuture.get()

		// Set up the view finder use case to display camera preview
		val preview = Preview.Builder()
			.setTargetAspectRatio(AspectRatio.RATIO_16_9)
			.build()
		preview.setSurfaceProvider(fragment.binding!!.previewView.surfaceProvider)

		// Set up the capture use case to allow users to take photos
		fragment.imageCapture = ImageCapture.Builder()
			.setTargetAspectRatio(AspectRatio.RATIO_16_9)
			.build()

		fragment.imageAnalyzer = ImageAnalysis.Builder()
			.setTargetAspectRatio(AspectRatio.RATIO_16_9)
			.build()
			.also {
				// The analyzer runs on the camera executor
				it.setAnalyzer(
					fragment.scanExecutor!!,
					EdgeAnalyzer(
						fragment.tempScanDirectory(),
						fragment.binding!!.overlayImage,
						fragment.lifecycleScope,
						fragment.photoCropper,
						PhotoEdgesCallback(fragment)
					)
				)
			}

		// Select back camera as a default
		val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

		// Binding failures are logged here and not rethrown, so run() does not throw from binding.
		try {
			// Unbind use cases before rebinding
			cameraProvider.unbindAll()

			// Bind use cases to camera
			cameraProvider.bindToLifecycle(
				fragment,
				cameraSelector,
				preview,
				fragment.imageCapture,
				fragment.imageAnalyzer
			)

		} catch (exc: Exception) {
			Log.e("RT-SCANNER", "Use case binding failed", exc)
		}
	}
}
