/*
 * Resumes a suspended coroutine with a DetectionResult built from the recognized text and a null
 * error.
 */
package com.altarel.rtscannersdk

import app.scanner.TextDetector.DetectionResult

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import ocr.TextResult

class DetectResultResumer(
    private val continuation: Continuation<DetectionResult>,
) : (TextResult) -> Unit {
    override fun invoke(result: TextResult) {
        continuation.resume(DetectionResult(result, null))
    }
}
