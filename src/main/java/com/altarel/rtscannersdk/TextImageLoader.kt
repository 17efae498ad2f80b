/*
 * Loads the image at a URI, posts it as the preview, then runs text detection and posts the
 * recognised text as the status message.
 */
package com.altarel.rtscannersdk

import android.content.Context
import android.net.Uri
import app.scanner.ScanPreviewViewModel
import app.scanner.TextDetector
import app.scanner.BitmapUtils.loadBitmapWithConfig

internal class TextImageLoader(private val context: Context, private val uri: Uri, private val viewModel: ScanPreviewViewModel) {
    suspend fun loadImage() {
        val bitmap = loadBitmapWithConfig(context, uri, null)
        viewModel.previewBitmap.postValue(bitmap)
        // Detection runs only for a non-null bitmap; a null result is still posted to the preview.
        bitmap?.let { DetectTextAsyncContinuation(TextDetector(it)) { result ->
            viewModel.statusMessage.postValue(result.text?.text)
        }.run() }
    }
}
