/*
 * Holds one finished scan's outcome: the URIs it produced, their file type, and the canceled and
 * ok flags that PhotoScanner.handleResult checks in that order.
 */
package app.collage

import android.net.Uri
import com.gallavio.montage.PhotoScannerResultType

class PhotoScanResult constructor(
    private val resultCode: Int,
    val uris: List<Uri>,
    val type: PhotoScannerResultType,
    private val error: Exception?,
    private val canceled: Boolean,
    private val ok: Boolean
) {
    val isCanceled: Boolean get() = canceled
    val isOk: Boolean get() = ok
}
