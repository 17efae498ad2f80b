/*
 * Holds one scanner utilities instance, created along with the holder.
 */
package app.scanner

import com.altarel.rtscannersdk.core.RtPhotoScannerUtils

internal class ScannerUtilsHolder {
    val scannerUtils = RtPhotoScannerUtils()
}
