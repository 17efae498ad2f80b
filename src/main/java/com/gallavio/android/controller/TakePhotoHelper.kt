/*
 * Creates a file for a camera app to write a photo into, then imports that photo into the sync
 * source and offers to preview it. Calls run in order: getTargetUri creates the file and stores it
 * in pendingFile, and importPhoto or deletePendingFile later acts on that record. On Android Q and
 * later the temporary file is copied through AndroidQDownloadImporter.copyToDownloads, imported by
 * URI and then deleted. On earlier versions the file is imported in place and passed to the media
 * scanner.
 */
package com.gallavio.android.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import app.plugins.SyncSource
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ItemInfo
import com.gallavio.client.controller.Previewer
import com.gallavio.client.controller.SingleItemQueryResultProvider
import com.gallavio.client.engine.AndroidQDownloadImporter
import com.gallavio.client.storage.Record
import com.gallavio.storage.LocalItemHandler
import com.gallavio.util.RxUtils
import app.dialog.PlatformEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TakePhotoHelper(
    private val refreshablePlugin: SyncSource,
    private val activity: Activity
) {
    private val targetDirectory by lazy { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) }
    private val controller by lazy { Controller.getInstance() }
    private val displayManager by lazy { controller.connectionProvider }
    private val localization by lazy { controller.storage }
    /**
     * Each createNewTargetFile call sets this and replaces any earlier value, so only the latest
     * file is ever imported or deleted. It is never cleared.
     */
    private var pendingFile: TargetFileInfo? = null

    private fun createNewTargetFile(): File {
        val directory = targetDirectory

        // The result of mkdirs is not checked, so if the directory cannot be made, createNewFile
        // below throws IOException.
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // Timestamps have one-second resolution, and createNewFile returns false rather than
        // failing when the name already exists, so two photos taken in the same second share one
        // file.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val displayName = "IMG_${timeStamp}.jpg"
        // From Android Q the photo goes to a temporary file, which importPhoto() copies and deletes
        val fileName =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "IMG_${timeStamp}.tmp.jpg" else displayName
        val outFile = File(directory, fileName)
        outFile.createNewFile()

        pendingFile = TargetFileInfo(outFile, displayName)
        return outFile
    }

    fun deletePendingFile() {
        pendingFile?.targetFile?.delete()
    }

    /**
     * Each call creates a new file and replaces pendingFile. The content URI comes from the
     * FileProvider authority so the camera app can write to it.
     */
    fun getTargetUri(context: Context): Uri {
        return FileProvider.getUriForFile(
            context, PlatformEnvironment.getFileProviderAuthority(), createNewTargetFile()
        )
    }

    /**
     * The Runnable opens the imported item in the previewer when the user taps the view action.
     */
    private fun notifyPhotoImported(itemId: Long) {
        displayManager.showAlertDialog(
            activity,
            localization.getString("take_photo_snackbar_message"),
            localization.getString("take_photo_snackbar_view_action"),
            Runnable { openImportedItem(itemId) },
            null
        )
    }

    private fun openImportedItem(id: Long) {
        openItemInfo(ItemInfo(id, refreshablePlugin))
    }

    private fun openItemInfo(itemInfo: ItemInfo) {
        val resultProvider = SingleItemQueryResultProvider(itemInfo)
        Previewer(itemInfo.refreshablePlugin, Controller.getInstance()).preview(resultProvider, -1, null)
    }

    private fun scanMediaFile(file: File) {
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(file)
        activity.sendBroadcast(intent)
    }

    fun importPhoto() {
        pendingFile?.let { pendingFile ->
            val localItemHandler = LocalItemHandler(refreshablePlugin, activity.applicationContext)
            // Runs once the import yields a Record, and the cast throws if its id is not a Long.
            val tupleTransformer: (Record) -> Unit = { item ->
                notifyPhotoImported(item.id as Long)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val androidQDownloadImporter = AndroidQDownloadImporter(
                    "picture",
                    activity.applicationContext
                )

                val uri = androidQDownloadImporter.copyToDownloads(
                    pendingFile.targetFile,
                    pendingFile.displayName
                )

                // A null URI skips the import, but the temporary file is still deleted below.
                uri?.let {
                    localItemHandler.importUri(
                        uri,
                        LocalItemHandler.OperationType.Manual,
                        tupleTransformer
                    ).subscribe(RxUtils.nothingConsumer(), RxUtils.logError)
                }

                pendingFile.targetFile.delete()
            } else {
                localItemHandler.importFile(
                    pendingFile.targetFile,
                    LocalItemHandler.OperationType.Manual,
                    tupleTransformer
                ).subscribe(RxUtils.nothingConsumer(), RxUtils.logError)
                scanMediaFile(pendingFile.targetFile)
            }
        }
    }
}
