package app.scanner

import android.app.Activity
import android.net.Uri

import com.altarel.rtscannersdk.ScanResultType

/**
 * Activity result for [ScanContract].
 */
class ScanActivityResult(
    /** Activity result code. */
    val resultCode: Int,
    /** Scanned image uris. */
    val uris: List<Uri>,
    /** Scan result type. */
    val type: ScanResultType,
    /** Error that occurred while reading the result */
    val error: Exception?
) {

    /** Was scan operation cancelled by user */
    val isCanceled: Boolean = resultCode == Activity.RESULT_CANCELED
    /** Was scan operation successful */
    val isSuccess: Boolean = resultCode == Activity.RESULT_OK && error == null && uris.isNotEmpty()
}
