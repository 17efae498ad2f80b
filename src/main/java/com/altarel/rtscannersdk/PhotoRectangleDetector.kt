package com.altarel.rtscannersdk

import android.graphics.Bitmap
import android.graphics.PointF
import android.util.Log

/**
 * Finds the document's corners in a camera frame and hands them to [callback] as fractions of the
 * frame's size, or an empty list when the frame shows no document.
 */
class PhotoRectangleDetector(val callback: (List<PointF>, Bitmap) -> Unit) {
    private val scanner = PhotoScanner()

    suspend fun detect(bitmap: Bitmap) {
        val quad = try {
            scanner.detectScanRectangle(bitmap, 0)
        } catch (e: Exception) {
            Log.w("RT-SCANNER", "No document found", e)
            null
        }
        if (quad == null || !quad.isValidShape(bitmap.width, bitmap.height)) {
            EmptyDetectionCallback(this, bitmap)()
        } else {
            // The scanner gives fractions; the callback takes pixels of the frame.
            val points = quad.toList().map { PointF(it.x * bitmap.width, it.y * bitmap.height) }
            NormalizedPointsCallback(this, points, bitmap, bitmap.width, bitmap.height)()
        }
    }
}

/**
 * Helper for cropping scanned photos: finds the document in a frame.
 */
class PhotoCropper {
    suspend fun detectDocument(bitmap: Bitmap, callback: (List<PointF>, Bitmap) -> Unit) =
        PhotoRectangleDetector(callback).detect(bitmap)
}
