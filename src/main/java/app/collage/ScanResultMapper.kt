/*
 * Converts the scanner library's ScanActivityResult into the app's PhotoScanResult, copying each
 * field one to one and translating the result type enum.
 */
package app.collage

import app.scanner.ScanActivityResult
import com.gallavio.montage.PhotoScannerResultType
import com.altarel.rtscannersdk.ScanResultType

object ScanResultMapper {

    @JvmStatic
    fun toResult(result: ScanActivityResult):PhotoScanResult {
        return mapResult(result)
    }

    private fun mapResult(result: ScanActivityResult): PhotoScanResult {
        val resultCode = result.resultCode
        val uris = result.uris
        // There is no else branch, so this when must cover every ScanResultType, and a new library
        // value stops this from compiling instead of being mapped silently.
        val type = when (result.type) {
            ScanResultType.NONE -> PhotoScannerResultType.NONE
            ScanResultType.JPG -> PhotoScannerResultType.JPG
            ScanResultType.PDF -> PhotoScannerResultType.PDF
        }
        val error = result.error
        val isCanceled = result.isCanceled
        val isOk = result.isSuccess
        return PhotoScanResult(resultCode, uris, type, error, isCanceled, isOk)
    }
}
