package com.altarel.rtscannersdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.widget.ImageView
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.altarel.rtscannersdk.ui.ScannerFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * Live edge detection: each camera frame is searched for the document, one frame at a time, and
 * the found corners are drawn over the preview.
 */
class EdgeAnalyzer(
    private val scanDirectory: File,
    private val bordersView: ImageView,
    private val scope: CoroutineScope,
    private val photoCropper: PhotoCropper,
    private val edgesCallback: PhotoEdgesCallback
) : ImageAnalysis.Analyzer {
    @Volatile
    private var busy = false

    override fun analyze(image: ImageProxy) {
        // Frames that arrive while one is searched are dropped.
        if (busy) {
            image.close()
            return
        }
        busy = true
        val frame = image.toBitmap()
        image.close()
        scope.launch(Dispatchers.Default) {
            try {
                photoCropper.detectDocument(frame) { points, bitmap ->
                    scope.launch(Dispatchers.Main) { edgesCallback(points, bitmap) }
                }
            } finally {
                busy = false
            }
        }
    }
}

/**
 * Draws the corners found in a frame (fractions of its size) as an outline on a transparent
 * overlay of the frame's size, and shows it over the preview.
 */
class PhotoEdgesCallback(private val fragment: ScannerFragment) : (List<PointF>, Bitmap) -> Unit {
    override fun invoke(points: List<PointF>, frame: Bitmap) {
        val overlay = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        if (points.size == 4) {
            val path = Path()
            points.forEachIndexed { i, p ->
                if (i == 0) path.moveTo(p.x * frame.width, p.y * frame.height) else path.lineTo(p.x * frame.width, p.y * frame.height)
            }
            path.close()
            Canvas(overlay).drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 4f
                color = Color.GREEN
            })
        }
        val corners = points.flatMap { listOf(it.x.toDouble(), it.y.toDouble()) }
        ScannerCornersOverlayLambda(fragment)(corners, overlay)
    }
}
