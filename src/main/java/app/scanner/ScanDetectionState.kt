/*
 * Mutable state for detection: a 48-by-25 grid with step 7 by default, an accumulator and a
 * current position.
 */
package app.scanner

import com.altarel.rtscannersdk.core.RtPhotoScannerUtils

class ScanDetectionState(
    val width: Int = 48,
    val height: Int = 25,
    val stepSize: Int = 7,
) {
    val scannerUtils = RtPhotoScannerUtils()
    var accumulator: IntArray = IntArray(0)
    var currentX: Int = 0
    var currentY: Int = 0
}
