/*
 * Resolves a file guid to an ItemInfo by looking it up in each plugin table in list order and
 * returning the first hit. getFileInfo drives the search and findItemInfo does the per-table
 * lookup, with ItemInfo.EMPTY as the miss marker.
 */
package com.gallavio.folders

import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ItemInfo
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.kotlin.toObservable
import app.mediametadata.MediaMetadataUtils
import app.plugins.SyncSource

/**
 * The default list is built when the constructor runs, so Controller.getInstance() must already be
 * usable at that point.
 */
class PluginItemInfoProvider(
    private val plugins: List<SyncSource> = createDefaultPlugins(),
) : FileInfoSource {

    /**
     * Plugins are tried in list order, and firstElement disposes upstream after the first
     * non-empty match, so later tables are not queried. If no table holds the guid, the Maybe
     * completes empty.
     */
    override fun getFileInfo(fileGuid: String): Maybe<ItemInfo> {
        return plugins.toObservable()
            .map { findItemInfo(fileGuid, it) }
            .filter { it != ItemInfo.EMPTY }
            .firstElement()
    }

    private fun findItemInfo(fileGuid: String, refreshablePlugin: SyncSource): ItemInfo {
        val item = MediaMetadataUtils.findItemByGuid(fileGuid, refreshablePlugin.table)
        return if (item != null) {
            // Assumes the record key is a Long; any other key type makes this cast throw.
            ItemInfo(item.key as Long, refreshablePlugin)
        } else {
            ItemInfo.EMPTY
        }
    }

    companion object PluginsHelper {
        /**
         * Asks the Controller's task queue for three plugins by numeric id, and their order sets
         * the lookup priority in getFileInfo.
         */
        private fun createDefaultPlugins(): List<SyncSource> {
            return listOf(
                Controller.getInstance().taskQueue.getPlugin(2048),
                Controller.getInstance().taskQueue.getPlugin(256),
                Controller.getInstance().taskQueue.getPlugin(512)
            )
        }
    }
}
