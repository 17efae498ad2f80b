/*
 * Enters selection mode and reports the tapped page's index to the adapter.
 */
package com.altarel.rtscannersdk

import android.net.Uri
import app.scanner.ScanPageAdapter

internal class UriSelectedCallback(private val state: ScanPageAdapter) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        state.inSelectionMode = true
        state.onScanSelected(state.pages.indexOf(uri))
    }
}
