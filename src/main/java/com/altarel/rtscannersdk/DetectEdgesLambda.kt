/*
 * Runs hysteresis edge detection over one frame's pixel bytes and wraps the result in an EdgeMap.
 * The output buffer is kept on the shared ScanDetectionState, so frames of the same size reuse it
 * and a size change replaces it for later calls.
 */
package com.altarel.rtscannersdk

import app.scanner.EdgeMap
import app.scanner.ScanDetectionState

internal class DetectEdgesLambda(
    private val detector: ScanDetectionState,
    private val width: Int,
    private val height: Int,
    private val pixels: ByteArray
) {

    fun detect(): EdgeMap {
        val lastProcessedWidth = detector.currentX
        val lastProcessedHeight = detector.currentY
        // Reuse the edge buffer while the frame size stays the same
        val edges: IntArray = if (lastProcessedWidth != width || lastProcessedHeight != height) {
            detector.currentX = width
            detector.currentY = height
            // A 640x480 frame gets a 307200-entry buffer; storing it as accumulator is what lets
            // the next frame of that size reuse it.
            IntArray(width * height).also {
                detector.accumulator = it
            }
        } else {
            detector.accumulator
        }

        detector.scannerUtils.detectEdgesHysteresis(
            pixels,
            width,
            height,
            detector.width,
            detector.height,
            edges
        )

        return EdgeMap(edges, width, height)
    }
}
