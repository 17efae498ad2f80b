/*
 * Keeps screen state for edge detection across configuration changes as StateFlows: the loaded
 * bitmap, the detected quadrilateral and the cropping state. detectEdges runs the scanner on a
 * bitmap and publishes the result to edgesState. When the ViewModel is cleared, the stored bitmap
 * is released.
 */
package app.scanner

import android.graphics.Bitmap
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.altarel.rtscannersdk.PhotoScanner
import com.altarel.rtscannersdk.core.RtPhotoScannerUtils
import kotlinx.coroutines.flow.MutableStateFlow

class EdgeDetectViewModel(val savedState: SavedStateHandle) : ViewModel() {

    // Save bitmap between configuration changes (managed by the ViewModel).
    val bitmapState = MutableStateFlow<Bitmap?>(null)

    val edgesState  = MutableStateFlow<Quadrilateral?>(null)

    val cropState = MutableStateFlow(CroppingState())

    val detector = PhotoScanner()

    val scannerUtils = RtPhotoScannerUtils()

    override fun onCleared() {
        super.onCleared()

        // Forget bitmap when ViewModel is cleared
        val old = bitmapState.value
        // Null is published before recycling, so the flow's current value is never a recycled
        // bitmap.
        bitmapState.value = null

        if (old != null && !old.isRecycled) {
            old.recycle()
        }


    }

    suspend fun detectEdges(bitmap: Bitmap) {
        val edges = detector.detectScanRectangle(bitmap, debugMode = 0 /* Do not debug */)

        // Corners are listed clockwise starting at top-left, and the bitmap's pixel size is stored
        // with them.
        val edgeQuad = Quadrilateral(
            width = bitmap.width,
            height = bitmap.height,
            corners = listOf(edges.topLeft, edges.topRight, edges.bottomRight, edges.bottomLeft)
        )

        edgesState.value = edgeQuad

    }
}
