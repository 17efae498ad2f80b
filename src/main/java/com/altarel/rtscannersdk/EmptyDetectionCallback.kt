/*
 * Reports that no corners were found by passing an empty point list and the bitmap to
 * detector.callback.
 */
package com.altarel.rtscannersdk

import android.graphics.Bitmap
import android.graphics.PointF

internal class EmptyDetectionCallback(private val detector: PhotoRectangleDetector, private val bitmap: Bitmap) {
    operator fun invoke() {
        val emptyPoints = emptyList<PointF>()
        detector.callback(emptyPoints, bitmap)
    }
}
