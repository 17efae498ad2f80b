/*
 * Tests the scanner activity contract in both directions. The outgoing intent must target the
 * scanner activity and carry the scan options. A successful result must yield the scanned PDF URIs
 * and type, and a cancelled one must report neither success nor a type.
 */
package app.scanner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.altarel.rtscannersdk.ScanOptions
import com.altarel.rtscannersdk.ScanResult
import com.altarel.rtscannersdk.ScanResultType
import com.altarel.rtscannersdk.ScanType
import com.altarel.rtscannersdk.ui.ScannerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScanContractTest {

    @Test
    fun startsTheScannerAndReadsItsResult() {
        // The intent is built for a photo scan from the application context.
        val intent = ScanContract().createIntent(ApplicationProvider.getApplicationContext(), ScanOptions(ScanType.PHOTO))
        assertEquals(ScannerActivity::class.java.name, intent.component!!.className)
        // The options travel nested: in a bundle extra, and inside it as a parcelable under a
        // second key.
        val options = intent.getBundleExtra("com.altarel.scanner.options.extra.bundle")!!
            .getParcelable<ScanOptions>("com.altarel.scanner.options.extra")!!
        assertEquals(ScanType.PHOTO, options.scanType)

        val pdf = Uri.parse("file:///scans/SCAN_1.pdf")
        // The result is nested the same way, in a bundle under the result key and inside it under
        // that same key.
        val data = Intent().putExtra("com.altarel.scanner.result",
            bundleOf("com.altarel.scanner.result" to ScanResult(listOf(pdf), ScanResultType.PDF)))
        // With RESULT_OK the contract reads the nested result back into URIs and a type.
        val result = ScanContract().parseResult(Activity.RESULT_OK, data)
        assertTrue(result.isSuccess)
        assertEquals(listOf(pdf), result.uris)
        assertEquals(ScanResultType.PDF, result.type)
    }

    @Test
    fun noResultIsNotASuccess() {
        // A cancelled result with null data must still parse, and it yields type NONE.
        val result = ScanContract().parseResult(Activity.RESULT_CANCELED, null)
        assertTrue(result.isCanceled)
        assertFalse(result.isSuccess)
        assertEquals(ScanResultType.NONE, result.type)
    }
}
