/*
 * Runs text detection on the detector's image at 0, 90 and 270 degree rotations with one shared
 * recognizer, keeps the result with the most recognized text, and passes it to the callback on the
 * main thread.
 */
package com.altarel.rtscannersdk

import app.scanner.TextDetector
import app.scanner.TextDetector.DetectionResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ocr.TextRecognizers
import options.RecognizerOptions
import vision.VisionImage

class DetectTextAsyncContinuation(
    private val detector: TextDetector,
    private val callback: (DetectionResult) -> Unit,
) {
    suspend fun run() {
        TextRecognizers.create(RecognizerOptions.DEFAULT).use { textRecognizer ->
            // Select the most optimal result just by the size of text found
            val result = listOf(0, 90, 270)
                .map { detector.detectText(textRecognizer, VisionImage.fromBitmap(detector.image, it)) }
                .reduce { acc, result -> if (acc.textLength() < result.textLength()) result else acc }
            // The recognizer is closed by use only after the main-thread callback returns.
            withContext(Dispatchers.Main) {
                callback(result)
            }
        }
    }

    /**
     * Errors and null or empty text count as 0, and the strict comparison keeps the earlier
     * rotation on a tie, so with no text found the 0 degree result wins.
     */
    private fun DetectionResult.textLength(): Int =
        if (error == null && !text?.text.isNullOrEmpty())
            text!!.text.length
        else
            0
}
