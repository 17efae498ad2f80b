package com.altarel.rtscannersdk

import android.content.Context
import android.net.Uri
import app.scanner.ScanPreviewViewModel
import app.scanner.TextDetector
import scanner.loadBitmapWithConfig

internal class TextImageLoader(private val context: Context, private val uri: Uri, private val viewModel: ScanPreviewViewModel) {
    suspend fun loadImage() {
        // The preview is updated even when loading gives null.
        val bitmap = loadBitmapWithConfig(context, uri, null)
        viewModel.previewBitmap.m(bitmap)
        // Text detection runs only when a bitmap was loaded.
        bitmap?.let { TextDetector(it).detectText { result ->
            viewModel.statusMessage.m(result.text?.a())
        }}
    }
}
