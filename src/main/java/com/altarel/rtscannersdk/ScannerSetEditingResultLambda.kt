/*
 * Stops the camera, returns a result code with a default scan result to the caller, and finishes
 * the activity.
 */
package com.altarel.rtscannersdk

import android.content.Intent
import android.os.Bundle
import com.altarel.rtscannersdk.ui.ScannerFragment

class ScannerSetEditingResultLambda(
    private val fragment: ScannerFragment,
    private val resultCode: Int,
) {

    suspend fun run() {

        fragment.stopCamera()

        fragment.dbgLog("setEditingResultAndFinish returnCode=" + resultCode + " result=emptyResult")

        val result = ScanResult()

        // The ScanResult sits inside a Bundle stored under the same key, so receivers read the
        // bundle first, then the parcelable.
        fragment.requireActivity().setResult(
            resultCode,
            Intent("com.altarel.scanner.EXT_INVOCATION_END").putExtra(
                "com.altarel.scanner.result",
                Bundle().apply {
                    putParcelable("com.altarel.scanner.result", result)
                },
            ),
        )

        fragment.requireActivity().finish()
    }
}
