/*
 * Runs edge detection on a grey buffer that already holds one byte per pixel, after blurring it
 * with the detector's stepSize as the radius.
 */
package com.altarel.rtscannersdk

import app.scanner.EdgeMap
import app.scanner.ScanDetectionState
import com.google.android.renderscript.Toolkit
import kotlinx.coroutines.coroutineScope

suspend fun cannyEdges(
    grayPixels: ByteArray,
    width: Int,
    height: Int,
    detector: ScanDetectionState
): EdgeMap {
    // A vectorSize of 1 means each pixel is a single byte, so the array must hold width*height
    // entries.
    val smallEdges = Toolkit.blur(grayPixels, 1, width, height, detector.stepSize)
    return coroutineScope { DetectEdgesLambda(detector, width, height, smallEdges).detect() }
}
