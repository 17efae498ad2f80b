/*
 * Renders each image URI onto its own PDF page and writes the finished document to the given
 * stream, reporting progress through an optional suspend callback. Every image is scaled to one
 * common width from computeSampleSize and framed by the same margin. Progress runs 0.0, then a
 * fraction after each URI, -1.0 just before writing, and 1.0 at the end. Any throwable ends the
 * run with 1.0 plus that throwable, and the document is closed either way.
 */
package com.altarel.rtscannersdk

import android.content.Context
import android.graphics.Matrix
import android.graphics.pdf.PdfDocument
import android.net.Uri
import math.MathUtils
import app.scanner.BitmapUtils
import app.scanner.computeSampleSize
import app.scanner.runOnDefaultDispatcher
import java.io.OutputStream

internal class CreatePdfContinuation(
        private val progressCallback: (suspend (Double, Throwable?) -> Unit)?,
        private val context: Context,
        private val uris: List<Uri>,
        private val outputStream: OutputStream) {

    private lateinit var document: PdfDocument
    private lateinit var pageIterator: Iterator<Uri>

    private var pageWidth = 0
    private var nextIndex = 0

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun createPdf() {
        progressCallback?.runOnDefaultDispatcher(0.0, null)

        // The document is assigned before the try, so the finally block can always close it.
        document = PdfDocument()
        try {
            pageWidth = computeSampleSize(context, uris)
            // Page margin in PDF points
            val pageMargin = 28.346458f

            pageIterator = uris.iterator()
            nextIndex = 1
            while (pageIterator.hasNext()) {
                val uri = pageIterator.next()
                val bitmap = BitmapUtils.loadBitmapWithConfig(context, uri, null)
                if (bitmap != null) {
                    // Example: a pageWidth of 1000 and a 2000-pixel-wide bitmap give a scale of
                    // 0.5, so the page is round(1000 + 2 × 28.35) = 1057 wide.
                    val scaleFactor = pageWidth / bitmap.width.toFloat()

                    // The page number is nextIndex, which also counts URIs whose bitmap failed to
                    // load, so page numbers can skip values.
                    val p = document.startPage(PdfDocument.PageInfo.Builder(
                            MathUtils.round(bitmap.width * scaleFactor + pageMargin + pageMargin),
                            MathUtils.round(bitmap.height * scaleFactor + pageMargin + pageMargin),
                            nextIndex).create())

                    // Scale is applied before the translate, so the image offset stays pageMargin.
                    val m = Matrix().apply {
                        postScale(scaleFactor, scaleFactor)
                        postTranslate(pageMargin, pageMargin)
                    }

                    p.canvas.drawBitmap(bitmap, m, null)
                    document.finishPage(p)

                    // The pixels are already drawn into the page, so the bitmap is released before
                    // the next one is loaded.
                    bitmap.recycle()
                }
                // With 4 URIs this reports 0.2, 0.4, 0.6 and 0.8, so the loop never reaches 1.0 on
                // its own.
                progressCallback?.runOnDefaultDispatcher(nextIndex / (uris.size * 1.25), null)
                nextIndex++
            }

            progressCallback?.runOnDefaultDispatcher(-1.0, null)

            // use closes the output stream after writing, even if writeTo throws.
            outputStream.use { stream ->
                document.writeTo(stream)
            }

            progressCallback?.runOnDefaultDispatcher(1.0, null)

        } catch (ex: Throwable) {
            // Failures are delivered only through the callback; they are not rethrown to the
            // caller.
            progressCallback?.runOnDefaultDispatcher(1.0, ex)
        } finally {
            document.close()
        }
    }
}
