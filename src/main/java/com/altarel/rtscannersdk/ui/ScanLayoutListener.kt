package com.altarel.rtscannersdk.ui

import android.net.Uri
import android.view.ViewTreeObserver

/**
 * This class listens for the layout being ready in order to mark the scan
 * as finished and start the scan animation. It removes itself as a listener
 * after being triggered.
 */
class ScanLayoutListener(private val scannerFragment: ScannerFragment,
                         private val enhancedUri: Uri) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removed first so that later layout passes do not restart the state change and animation.
        scannerFragment.binding!!.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        scannerFragment.changeCaptureState(ScannerFragment.CaptureState.SCANNING_FINISHED)
        scannerFragment.animateScan(enhancedUri)
    }
}
