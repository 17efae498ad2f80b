/*
 * Callback that logs the detected corners and shows the overlay bitmap on the scanner fragment.
 */
package com.altarel.rtscannersdk

import android.graphics.Bitmap
import com.altarel.rtscannersdk.ui.ScannerFragment

class ScannerCornersOverlayLambda(private val fragment: ScannerFragment) : (List<Double>, Bitmap) -> Unit {

    override fun invoke(corners: List<Double>, overlay: Bitmap) {
        fragment.dbgLog("    Corners $corners")
        // Throws if binding is null when invoked.
        fragment.binding!!.overlayImage.setImageBitmap(overlay)
    }
}
