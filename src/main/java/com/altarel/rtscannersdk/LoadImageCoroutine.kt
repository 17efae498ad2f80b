/*
 * Loads the image at uri as an ARGB_8888 bitmap, publishes it to bitmapState, recycles the
 * previous bitmap only if it differs and isn't already recycled, then starts edge detection on the
 * new one; a failed load changes nothing.
 */
package com.altarel.rtscannersdk

import app.scanner.BitmapUtils
import app.scanner.EdgeDetectViewModel
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal class LoadImageCoroutine(private val context: Context, private val uri: Uri, private val viewModel: EdgeDetectViewModel) {
    suspend operator fun invoke() {
        val bitmap = BitmapUtils.loadBitmapWithConfig(context, uri, Bitmap.Config.ARGB_8888)
        if (bitmap != null) {
            val oldBitmap = viewModel.bitmapState.value
            viewModel.bitmapState.value = bitmap
            if (oldBitmap != null && oldBitmap != bitmap && !oldBitmap.isRecycled) {
                oldBitmap.recycle()
            }
            viewModel.detectEdges(bitmap)
        }
    }
}
