package scanner

import android.graphics.Bitmap
import app.scanner.EdgeMap
import app.scanner.ScanDetectionState
import com.altarel.rtscannersdk.cannyEdgeBitmap

/**
 * First step of PhotoScanner: the edge map of a downscaled photo. The detection state keeps its
 * edge buffer between photos of the same size.
 */
class CannyEdgeDetector {
    val detectionState = ScanDetectionState()

    suspend fun detectEdges(bitmap: Bitmap): EdgeMap = cannyEdgeBitmap(bitmap, detectionState)
}
