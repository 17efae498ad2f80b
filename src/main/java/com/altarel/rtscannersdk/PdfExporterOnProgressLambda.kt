/*
 * Forwards one progress value and an optional error to a progress callback when run.
 */
package com.altarel.rtscannersdk

import callback.ProgressCallback

class PdfExporterOnProgressLambda(
    private val progressCallback: ProgressCallback,
    private val progress: Double,
    private val error: Throwable?,
) {

    suspend fun run() {
        return progressCallback(progress, error)
    }
}
