/*
 * Keeps the scanned page uris, the selected page index and scan flags in a SavedStateHandle, so
 * they outlive process recreation. The selected index is exposed as LiveData and mapped to a page
 * uri. Rescan mode, options and the scan page index come from saved-state keys, with defaults of
 * false, ScanOptions() and 0.
 */
package app.scanner

import android.net.Uri
import android.util.Log

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel

import androidx.core.net.toFile

import com.altarel.rtscannersdk.ScanOptions
import com.altarel.rtscannersdk.ScanType

class ScanViewModel(val savedState: SavedStateHandle) : ViewModel() {
    val pages: MutableList<Uri> =
        savedState.get<MutableList<Uri>>("realtimes.scanner.scans") ?: mutableListOf()
    private val pageIndexLiveData =
        savedState.getLiveData<Int>("realtimes.scanner.current.page.index", 0)
    val selectedPageIndex = pageIndexLiveData
    val selectedPage = pageIndexLiveData.map {
        // Out-of-range indices, such as -1 for an empty list, map to a null uri.
        getPageUri(it)
    }
    var pageLimit = 5

    fun isDocumentScan(): Boolean {
        return getScanOptions().scanType == ScanType.DOCUMENT
    }

    fun isRescan(): Boolean {
        return savedState.get<Boolean>("realtimes.scanner.rescan") ?: false
    }

    init {
        savedState["realtimes.scanner.scans"] = pages
    }

    fun getPageUri(index: Int): Uri? {
        val pageCount = pages.size
        return if (index >= 0 && index < pageCount) {
            pages[index]
        } else {
            null
        }
    }

    fun deleteAllPages() {
        pages.forEach {
            try {
                // Each file is deleted separately, so one failure is logged and the rest continue;
                // the list is cleared afterwards either way.
                it.toFile().delete()
            } catch (e: Exception) {
                Log.w("RT-SCANNER", "Error deleting ${it}. Error: ${e.message}")
            }
        }
        pages.clear()
        savedState["realtimes.scanner.scans"] = pages
    }

    fun setScanPageIndex(index: Int) {
        // Accepts -1 only when there are no pages, otherwise 0 through pages.size inclusive, one
        // more than selectPage allows.
        require(
            (pages.isEmpty() && (index == -1)) ||
                    (index in 0..pages.size)
        ) { "Invalid scan page index $index pagesCount=${pages.size}" }
        savedState["realtimes.scanner.scan.page.index"] = index
    }

    fun getScanOptions(): ScanOptions {
        return savedState.get<ScanOptions>("realtimes.scanner.options") ?: ScanOptions()
    }

    fun selectPage(index: Int) {
        // Requires an existing index, or -1 when the list is empty.
        require(
            (pages.isEmpty() && (index == -1)) ||
                    (index in pages.indices)
        ) { "Invalid scan page index $index pagesCount=${pages.size}" }
        pageIndexLiveData.value = index
    }

    fun setLastScanIndex(index: Int) {
        savedState["realtimes.scanner.last.scan.index"] = index
    }

    fun getScanPageIndex(): Int {
        return savedState.get<Int>("realtimes.scanner.scan.page.index") ?: 0
    }
}
