/*
 * Turns a bitmap into an edge map: it blurs the image using the detector's stepSize as the Toolkit
 * blur radius, converts it to grey with a colour matrix, and copies one byte per pixel into a flat
 * array. That array is then passed to DetectEdgesLambda inside a coroutine scope.
 */
package com.altarel.rtscannersdk

import android.graphics.Bitmap
import app.scanner.EdgeMap
import app.scanner.ScanDetectionState
import com.google.android.renderscript.Toolkit
import kotlinx.coroutines.coroutineScope

suspend fun cannyEdgeBitmap(
    sourceBitmap: Bitmap,
    detector: ScanDetectionState
): EdgeMap {
    val scaledBitmap = Toolkit.blur(sourceBitmap, detector.stepSize)
    val workBitmap = Toolkit.colorMatrix(scaledBitmap, Toolkit.greyScaleColorMatrix)
    // The blurred copy is freed once the grey copy exists, while workBitmap stays alive until edge
    // detection has returned.
    scaledBitmap.recycle()

    // Toolkit outputs match the input size, so the source dimensions fit workBitmap.
    val width = sourceBitmap.width
    val height = sourceBitmap.height
    val size = width * height

    val intPixels = IntArray(size)
    val grayPixels = ByteArray(size)
    workBitmap.getPixels(intPixels, 0, width, 0, 0, width, height)

    // Keep the low byte (blue channel) of each ARGB pixel as its grey value
    for (i in 0 until size) {
        grayPixels[i] = (intPixels[i] and 0xFF).toByte()
    }

    val smallEdges = coroutineScope { DetectEdgesLambda(detector, width, height, grayPixels).detect() }
    workBitmap.recycle()

    return smallEdges
}
