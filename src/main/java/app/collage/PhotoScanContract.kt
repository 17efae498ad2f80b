/*
 * Turns the chosen PhotoScannerOptions into a ScanContract launch intent carrying ScanOptions, and
 * turns the ScanActivityResult that comes back into a PhotoScanResult through ScanResultMapper. A
 * new ScanContract is built for each call, so nothing is kept between launch and result.
 */
package app.collage

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import app.scanner.ScanContract
import com.gallavio.montage.PhotoScannerOptions
import com.altarel.rtscannersdk.ScanOptions
import com.altarel.rtscannersdk.ScanType

class PhotoScanContract : ActivityResultContract<PhotoScannerOptions, PhotoScanResult>() {

    override fun createIntent(context: Context, input: PhotoScannerOptions): Intent {
        // Only PHOTO takes this branch; every other option, DOCUMENT included, falls through to
        // the document request below.
        return if (input == PhotoScannerOptions.PHOTO) {
            ScanContract().createIntent(
                context,
                ScanOptions(
                    ScanType.PHOTO,
                    "",
                    false
                )
            )
        } else {
            ScanContract().createIntent(
                context,
                ScanOptions(
                    ScanType.DOCUMENT,
                    "",
                    true
                )
            )
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): PhotoScanResult {
        return ScanResultMapper.toResult(ScanContract().parseResult(resultCode, intent))
    }
}
