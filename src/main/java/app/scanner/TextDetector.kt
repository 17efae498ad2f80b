/*
 * Bridges a callback-based recognizer to a suspending call: detectText suspends until the success
 * or failure listener resumes it with a DetectionResult holding either the text or the error.
 */
package app.scanner

import android.graphics.Bitmap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class TextDetector(val image: Bitmap) {
	class DetectionResult(val text: ocr.TextResult?, val error: Exception?)

	suspend fun detectText(
		recognizer: ocr.TextRecognizer,
		inputImage: vision.VisionImage
	): TextDetector.DetectionResult {
		return suspendCoroutine {
			recognizer
				.process(inputImage)
				.addOnSuccessListener { text ->
					it.resume(TextDetector.DetectionResult(text = text, error = null))
				}
				.addOnFailureListener(TextDetectionFailureListener(it))
		}
	}
}
