/*
 * Searches plugin tables by item name and keeps only hits located inside a given folder's subtree.
 * searchEntries zips two lazy Singles. One is the set of folder local ids under folderGuid, built
 * by getFolderLuid and then expanded recursively through childFolderLuids. The other is every name
 * match from every plugin, built by queryItems, parseItems and toSearchItem and concatenated by
 * getAllFoldersItems. If either Single fails, the whole search fails.
 */
package com.gallavio.folders

import com.gallavio.client.controller.Controller
import com.gallavio.client.source.FolderSource
import com.gallavio.client.storage.Cursor2
import com.gallavio.client.storage.Record
import com.gallavio.client.storage.TableFilter
import com.gallavio.search.SearchConstraints
import com.gallavio.util.rx.RxCursor
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.kotlin.Singles
import io.reactivex.rxjava3.kotlin.toObservable
import app.plugins.SyncSource

class SearchFoldersRepository(
    private val folders: FolderSource = FolderSource(),
    private val plugins: List<SyncSource> = createDefaultPlugins()
) : SearchRepository {

    override fun searchEntries(
        searchQuery: String,
        folderGuid: String
    ): Single<List<FoldersViewRepository.FileEntry>> {
        val allSubfolderLuids = getSubfolderLuids(folderGuid)
        val allItems = getAllFoldersItems(searchQuery)

        // Keeps an item only if its parent folder id is in the subtree set. For example, subtree
        // {5, 7} with items in folders 5 and 9 keeps only the item in folder 5, and its SearchItem
        // wrapper is stripped to the FileEntry.
        return Singles.zip(allSubfolderLuids, allItems) { luids, searchItems ->
            searchItems
                .filter { luids.contains(it.folderLuid) }
                .map { it.item }
        }
    }

    /**
     * Each plugin query is merged, and reduce concatenates the lists starting from an empty seed,
     * so an empty plugin list yields an empty result rather than an error.
     */
    fun getAllFoldersItems(searchQuery: String): Single<List<SearchItem>> {
        return plugins.toObservable()
            .flatMapSingle { queryItems(searchQuery, it) }
            .reduce(emptyList()) { t1: List<SearchItem>, t2: List<SearchItem> -> t1 + t2 }
    }

    /**
     * Runs the query at call time, not on subscription, and collects the key of every folder row
     * filtered on parent_id against luid. The cursor is closed by use even if reading throws.
     */
    fun childFolderLuids(luid: Long): Flowable<Long> {
        val table = folders.table
        val filter = TableFilter()
        filter.addCondition(table.getColumnIndex("parent_id"), true, 0, luid)
        val subfoldersLuids = table.queryFiltered(filter).use { cursor ->
            val luids = ArrayList<Long>()
            while (cursor.hasMoreElements()) {
                luids.add(cursor.nextElement().key as Long)
            }
            luids
        }
        return Flowable.fromIterable(subfoldersLuids)
    }

    /**
     * A folder that is not found yields null, which makes the Maybe empty, and toSingle then
     * signals NoSuchElementException, failing any search on an unknown folder guid.
     */
    fun getFolderLuid(guid: String): Single<Long> {
        return Maybe
            .fromCallable { folders.getFolderByGuid(guid)?.localId }
            .toSingle()
    }

    /**
     * Column indexes are looked up again for every row. The guid column is read twice: once
     * prefixed as the entry id (guid abc gives item_abc) and once bare.
     */
    fun toSearchItem(tuple: Record): SearchItem {
        val guid = tuple.getStringField(tuple.getColumnIndex("guid"))
        val name = tuple.getStringField(tuple.getColumnIndex("name"))
        val date = tuple.getLongField(tuple.getColumnIndex("last_modified")).toLong()
        val mediaType = tuple.getStringField(tuple.getColumnIndex("media_type"))
        val itemGuid = tuple.getStringField(tuple.getColumnIndex("guid"))
        val size = tuple.getLongField(tuple.getColumnIndex("size")).toLong()
        val etag = tuple.getStringField(tuple.getColumnIndex("item_etag"))
        return SearchItem(
            item = FoldersViewRepository.FileEntry(
                "item_$guid",
                name,
                date,
                mediaType,
                itemGuid,
                size,
                etag
            ),
            folderLuid = tuple.getLongField(tuple.getColumnIndex("parent_folder_id")).toLong()
        )
    }

    fun parseItems(queryResult: Cursor2): Single<List<SearchItem>> {
        return RxCursor.fromCursor(queryResult)
            .map { toSearchItem(it) }
            .toList()
    }

    /**
     * The query executes when this method is called, which happens inside flatMapSingle at
     * subscription time. The name condition uses the search text as wrapped by
     * SearchConstraints.wrapWithAny.
     */
    fun queryItems(searchName: String, plugin: SyncSource): Single<List<SearchItem>> {
        val table = plugin.table
        val filter = TableFilter()
        filter.addCondition(table.getColumnIndex("name"), true, 9, SearchConstraints.wrapWithAny(searchName))
        filter.addCondition(table.getColumnIndex("parent_folder_id"), true, 8, "NOT NULL")
        filter.addCondition(table.getColumnIndex("parent_folder_id"), true, 1, -1L)
        filter.addCondition(table.getColumnIndex("guid"), true, 8, "NOT NULL")
        filter.addCondition(table.getColumnIndex("item_etag"), true, 8, "NOT NULL")
        val queryResult = table.queryFiltered(filter)

        return parseItems(queryResult)
    }

    /**
     * Expand emits the root local id and then recursively feeds each emitted id back into
     * childFolderLuids. As a result, items directly in folderGuid also match, and the set drops
     * any id reached twice.
     */
    private fun getSubfolderLuids(folderGuid: String): Single<Set<Long>> {
        return getFolderLuid(folderGuid)
            .toFlowable()
            .compose(hu.akarnokd.rxjava3.operators.FlowableTransformers.expand(::childFolderLuids))
            .collectInto(mutableSetOf<Long>()) { set, l -> set.add(l) }
            .map { it.toSet() }
    }

    companion object PLUGINS {

        /**
         * Uses the same three plugin ids, in the same order, as PluginItemInfoProvider's default
         * list, and is evaluated whenever a repository is built without explicit plugins.
         */
        private fun createDefaultPlugins(): List<SyncSource> {
            return listOf(
                Controller.getInstance().taskQueue.getPlugin(
                    2048
                ),
                Controller.getInstance().taskQueue.getPlugin(
                    256
                ),
                Controller.getInstance().taskQueue.getPlugin(
                    512
                )
            )
        }
    }

    /**
     * Pairs a result entry with its parent folder id so the subtree filter can run before the id
     * is discarded.
     */
    data class SearchItem(
        val item: FoldersViewRepository.FileEntry,
        val folderLuid: Long
    )
}
