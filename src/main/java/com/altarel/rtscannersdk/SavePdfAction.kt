/*
 * Writes the scan as a timestamped PDF in the given directory, clears the session's pages, then
 * finishes editing with the file URI as a PDF result.
 */
package com.altarel.rtscannersdk

import android.app.Activity
import android.net.Uri
import com.altarel.rtscannersdk.ui.PreviewFragment
import java.io.File

internal class SavePdfAction(private val previewFragment: PreviewFragment, private val directory: File) {
    suspend fun save() {
        val outputFile = File(directory, "SCAN_${previewFragment.createTimestamp()}.pdf")
        // use closes the stream even if the export throws, and the pages are deleted only after
        // the export returns.
        outputFile.outputStream().use { outputStream ->
            with(previewFragment) { outputStream.exportToPdf() }
            // The written pages end the scan session.
            previewFragment.scanViewModel.deleteAllPages()
        }

        val resultUri = Uri.fromFile(outputFile)
        previewFragment.setEditingResultAndFinish(Activity.RESULT_OK, resultUri, ScanResultType.PDF)
    }
}
