/*
 * Bridges the scanner activity to the activity-result API. createIntent nests the options inside a
 * bundle stored under one extra, and parseResult reads a ScanResult back from a nested bundle.
 * Every outcome keeps the raw result code.
 */
package app.scanner

import android.content.Context
import android.content.Intent
import android.os.Parcelable

import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf

import com.altarel.rtscannersdk.ScanOptions
import com.altarel.rtscannersdk.ScanResult
import com.altarel.rtscannersdk.ScanResultType
import com.altarel.rtscannersdk.ui.ScannerActivity

/**
 * Activity contract for launching the scanner.
 */
class ScanContract :
    ActivityResultContract<ScanOptions, ScanActivityResult>() {
    override fun createIntent(context: Context, options: ScanOptions): Intent {
        val intent = Intent(context, ScannerActivity::class.java)
        intent.putExtra(
            "com.altarel.scanner.options.extra.bundle",
            bundleOf("com.altarel.scanner.options.extra" to options)
        )
        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ScanActivityResult {
        return try {
            val resultBundle = intent?.getBundleExtra("com.altarel.scanner.result")
            val scanResult =
                resultBundle?.getParcelable<Parcelable>("com.altarel.scanner.result") as? ScanResult
            if (scanResult != null) {
                ScanActivityResult(
                    resultCode = resultCode,
                    uris = scanResult.uris,
                    type = scanResult.type,
                    error = null
                )
            } else {
                // Missing result: empty uris and NONE with no error, so isSuccess is false even
                // when resultCode is RESULT_OK.
                ScanActivityResult(
                    resultCode = resultCode,
                    uris = listOf(),
                    type = ScanResultType.NONE,
                    error = null
                )
            }
        } catch (e: Exception) {
            // Any exception while reading is returned as the error, never rethrown.
            ScanActivityResult(
                resultCode = resultCode,
                uris = listOf(),
                type = ScanResultType.NONE,
                error = e
            )
        }
    }
}
