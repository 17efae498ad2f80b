/*
 * Deletes files given by guid. It looks up each file's item info, groups the items by their plugin
 * id, and makes one batched deleteItems call per plugin group. Guids with no item info produce an
 * empty Maybe and are skipped.
 */
package com.gallavio.folders

import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ItemDeletionHandler
import com.gallavio.client.controller.ItemInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

open class FileDeleter(
        private val itemInfoProvider: FileInfoSource = PluginItemInfoProvider(),
) : FileBatchRemover {

    override fun removeFiles(fileGuids: Set<String>): Completable {
        return Observable.fromIterable(fileGuids)
                .flatMapMaybe { itemInfoProvider.getFileInfo(it) }
                .groupBy { it.refreshablePlugin.id }
                .flatMapSingle { groups -> groups.toList() }
                .flatMapCompletable { deleteItems(it) }
    }

    private fun deleteItems(itemInfos: List<ItemInfo>) = Completable.fromAction {
        // groupBy only emits groups that hold at least one item, so index 0 exists, and every item
        // shares this plugin.
        val fileManager = createItemController(itemInfos[0])
        val ids: List<Long> = itemInfos.map { it.itemId }
        fileManager.deleteItems(ids)
    }

    /**
     * Open so that subclasses can supply a different deletion handler.
     */
    open fun createItemController(itemInfo: ItemInfo): ItemDeletionHandler {
        return ItemDeletionHandler(itemInfo.refreshablePlugin, Controller.getInstance())
    }

}
