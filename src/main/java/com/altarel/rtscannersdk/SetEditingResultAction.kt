/*
 * Wraps the URIs and scan type in a ScanResult, places it in a bundle inside an intent, and hands
 * that intent back as the activity result before finishing the activity.
 */
package com.altarel.rtscannersdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.altarel.rtscannersdk.ui.PreviewFragment

/**
 * An action that sets the editing result and finishes the activity.
 */
class SetEditingResultAction(
    private val uris: List<Uri>?,
    private val type: ScanResultType,
    private val fragment: PreviewFragment,
    private val resultCode: Int,
) {
    fun run() {
        val resultUris = uris.orEmpty()

        // A null or empty list is reported as NONE whatever type was requested, so null URIs with
        // any type give an empty ScanResult of type NONE.
        val scanResultType = if (resultUris.isEmpty()) {
            ScanResultType.NONE
        } else {
            type
        }

        val scanResult = ScanResult(resultUris, scanResultType)
        val activity: Activity = fragment.requireActivity()
        val intent = Intent("com.altarel.scanner.EXT_INVOCATION_END")
        val bundle = Bundle()
        bundle.putParcelable("com.altarel.scanner.result", scanResult)
        intent.putExtra("com.altarel.scanner.result", bundle)
        // The result is set before finish is called so the intent is delivered along with the
        // closing activity.
        activity.setResult(resultCode, intent)
        fragment.requireActivity().finish()
    }

}
