/*
 * Queues forced downloads for files given by guid. Item info is looked up per guid, and guids
 * without info are skipped. The record is then loaded from the plugin's metadata table and turned
 * into a forced pending download. The download is inserted into the repository, which defaults to
 * the controller's eventBus.
 */
package com.gallavio.folders

import app.download.PendingDownloadFactory
import app.download.PendingDownloadStore
import app.mediametadata.MediaMetadataUtils
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ItemInfo
import com.gallavio.client.storage.Record
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class FileDownloader(
        private val itemInfoProvider: FileInfoSource = PluginItemInfoProvider(),
        private val pendingDownloadRepository: PendingDownloadStore = Controller.getInstance().eventBus
) : ForcedFileBatchRemover {

    override fun removeFiles(fileGuids: Set<String>, bwsForced: Boolean): Completable {
        return Observable.fromIterable(fileGuids)
                .flatMapMaybe { itemInfoProvider.getFileInfo(it) }
                .flatMapCompletable { downloadItem(it, bwsForced) }
    }

    /**
     * If no matching record exists, the completable still completes and nothing is queued.
     */
    private fun downloadItem(itemInfo: ItemInfo, bwsForced: Boolean) = Completable.fromAction {
        val storageItem = loadStorageItem(itemInfo)
        if (storageItem != null) {
            // The caller's bwsForced flag is passed straight through into the forced pending
            // download.
            val pendingDownload = PendingDownloadFactory.createForced(storageItem, itemInfo.refreshablePlugin.id, bwsForced, null)
            pendingDownloadRepository.insert(pendingDownload)
        }
    }

    /**
     * Returns null when the metadata table holds no record for the item id.
     */
    private fun loadStorageItem(itemInfo: ItemInfo): Record? {
        return MediaMetadataUtils.findItemByKey(itemInfo.itemId as Long, itemInfo.refreshablePlugin.metadataTable)
    }

}
