/*
 * Passes the chosen media items to the local item handler as a manual or forced import, then shows
 * an error if an item was too large. On Android 10 and above items go by content URI, and below
 * that by file path. Both branches subscribe at once, so the import starts inside importItems, and
 * a failed import is only logged.
 */
package com.gallavio.manualbackup

import android.os.Build

import com.gallavio.client.controller.ErrorNotifier
import com.gallavio.storage.LocalItemHandler
import com.gallavio.util.ItemDescriptions
import com.gallavio.util.RxUtils

import app.localization.MessageResolver

import java.io.File

class ManualImportController(
    private val localItemHandler: LocalItemHandler,
    private val localization: MessageResolver
) : ManualImporter {

    override fun importItems(items: List<MediaStoreItem>, forced: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Imported by content URI on Android 10 and above
            val operationType = if (forced) LocalItemHandler.OperationType.Forced else LocalItemHandler.OperationType.Manual
            localItemHandler.importUris(items.map { it.uri }, operationType).subscribe({ results ->
                showOversizeError(results)
            }, RxUtils.logError)
        } else {
            val operationType = if (forced) LocalItemHandler.OperationType.Forced else LocalItemHandler.OperationType.Manual
            localItemHandler.importFiles(items.map { File(it.path) }, operationType).subscribe({ results ->
                showOversizeError(results)
            }, RxUtils.logError)
        }
    }

    private fun showOversizeError(results: List<LocalItemHandler.ImportResult>) {
        // Only the first oversize result is reported, so several oversize items still produce a
        // single message.
        val error = results.filterIsInstance<LocalItemHandler.ImportResult.OverSize>().firstOrNull()
        error?.also {
            val resolved = localization.getString("manual_import_file_oversize")
            val maxSize = ItemDescriptions.formatSize(it.maxAllowedSize, localization)
            // The ${MAX_SIZE} placeholder in the localized text is replaced with the formatted
            // size limit.
            val message = resolved.replace("\${MAX_SIZE}", maxSize)
            ErrorNotifier.showError(message)
        }
    }
}
