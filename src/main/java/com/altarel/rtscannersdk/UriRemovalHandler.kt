/*
 * Removes a scanned page by URI: leaves selection mode, reports the page's index to onScanDeleted
 * before removing it from pages, then notifies the adapter.
 */
package com.altarel.rtscannersdk

import app.scanner.ScanPageAdapter
import android.net.Uri

internal class UriRemovalHandler(private val adapter: ScanPageAdapter) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        adapter.inSelectionMode = false
        val index = adapter.pages.indexOf(uri)
        adapter.onScanDeleted(index)
        adapter.pages.removeAt(index)
        adapter.notifyItemRemoved(index)
    }
}
