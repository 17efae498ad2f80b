/*
 * Divides each point by the original width and height so corners become fractions, e.g. (500, 300)
 * in 1000x600 gives (0.5, 0.5), and passes them with the bitmap to detector.callback.
 */
package com.altarel.rtscannersdk

import android.graphics.Bitmap
import android.graphics.PointF

internal class NormalizedPointsCallback(private val detector: PhotoRectangleDetector, private val points: List<PointF>, private val bitmap: Bitmap, private val originalWidth: Int, private val originalHeight: Int) {
    operator fun invoke() {
        val normalizedPoints = points.map { point ->
            PointF(point.x / originalWidth, point.y / originalHeight)
        }
        detector.callback(normalizedPoints, bitmap)
    }
}
