/*
 * Wraps the folder, media, search and file-removal clients in RxJava streams, with most network
 * calls moved to the io scheduler through subscribeOn. Raw Folder and MediaItem records are turned
 * into FolderEntry and FileEntry rows that share a date used for newest-first sorting. A folder
 * listing combines subfolders with items fetched page by page. Linked folders are collected by
 * repeatedly fetching cursor pages in a blocking loop that runs inside a Single.
 */
package com.gallavio.folders

import app.folder.FolderRepository
import app.folderutil.getCursor
import app.folderutil.mapPreservingCursor
import app.folderutil.mapWithCursor
import app.media.MediaApi
import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.folder.model.Folder
import com.gallavio.folder.model.RenameFolderResponse
import com.gallavio.media.model.Item as MediaItem
import com.gallavio.util.AppLogger
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.kotlin.toCompletable
import io.reactivex.rxjava3.kotlin.toObservable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * rootFolderNameProvider supplies the display name that replaces the server name of the root
 * folder in getRootFolder.
 */
class FoldersViewRepository(
    private val searchProvider: SearchRepository,
    private val fileDeleteHandler: FileBatchRemover,
    private val fileDownloadHandler: ForcedFileBatchRemover,
    private val mediaClient: MediaApi,
    private val folderClient: FolderRepository,
    private var rootFolderNameProvider: () -> String = AppNameProvider()
) {
    /**
     * date is the only field the sort helpers read, so folders and files can be ordered together.
     */
    interface Entry { val date: Long }
    /**
     * id carries a "folder_" prefix while folderId keeps the bare numeric id; isShared is true
     * whenever the folder has a linkid.
     */
    data class FolderEntry(
        val id: String,
        val name: String,
        override val date: Long,
        val folderId: String,
        val isShared: Boolean,
        val expires: Long
    ): Entry
    /**
     * id carries an "item_" prefix and guid keeps the bare item guid as text.
     */
    data class FileEntry(
        val id: String,
        val name: String,
        override val date: Long,
        val mediaType: String,
        val guid: String,
        val size: Long,
        val etag: String
    ): Entry
    data class FoldersModel(
        val entries: List<Entry>
    )

    fun deleteFolder(folderId: Long): Single<DeleteFolderResponse> {
        return folderClient.deleteFolder(folderId).subscribeOn(Schedulers.io())
    }

    /**
     * An empty list completes at once without calling the client; otherwise the batch response is
     * discarded by ignoreElement.
     */
    fun deleteFolders(folderIds: List<Long>): Completable {
        return if (folderIds.isEmpty()) {
            { }.toCompletable()
        } else {
            folderClient.deleteFolders(folderIds).subscribeOn(Schedulers.io()).ignoreElement()
        }
    }

    fun deleteFiles(fileGuid: Set<String>): Completable {
        return fileDeleteHandler.removeFiles(fileGuid).subscribeOn(Schedulers.io())
    }

    fun downloadFiles(fileGuids: Set<String>, bwsForced: Boolean): Completable {
        return fileDownloadHandler.removeFiles(fileGuids, bwsForced).subscribeOn(Schedulers.io())
    }

    fun addToFolder(fileGuids: List<Long>, folderId: Long): Completable {
        return folderClient.addToFolder(fileGuids, folderId).subscribeOn(Schedulers.io())
    }

    fun deleteLinks(foldersIds: List<String>): Completable {
        // Each id is parsed with toLong while the call is being built, so a non-numeric id throws
        // here instead of signalling through the Completable.
        return folderClient.deleteLinks(foldersIds.map { it.toLong() }).subscribeOn(Schedulers.io())
    }

    fun removeFromFolder(fileIds: List<Long>, folderId: Long): Completable {
        return folderClient.removeFromFolder(fileIds, folderId).subscribeOn(Schedulers.io())
    }

    fun getAllFolders(): Single<List<FolderEntry>> {
        // Subscribing runs emitLinkedFolders, which blocks on every page, so subscribeOn keeps
        // that blocking work on an io thread.
        return Single.create {
            emitLinkedFolders(it)
        }.subscribeOn(Schedulers.io())
    }

    fun createFolder(folderName: String, parentFolderId: Long): Single<CreateFolderResponse> {
        return folderClient.createFolder(folderName, parentFolderId).subscribeOn(Schedulers.io())
    }

    fun getSubfolders(guid: String): Single<List<FolderEntry>> {
        return performOnlineFoldersQuery(guid).map { sortFolders(it) }
    }

    fun getLinkedFolders(
        cursor: String? = null,
        limit: Int? = null
    ): Single<List<FolderEntry>> {
        // A null limit calls getLinks without one. The links page is reduced to folder ids while
        // keeping its cursor. The flatMap result selector pairs the ids with the fetched folders
        // so that cursor can be reattached. An empty id page skips getFolders and yields an empty
        // list.
        return (limit?.let { folderClient.getLinks(cursor = cursor, limit = limit) } ?: folderClient.getLinks(cursor = cursor))
            .map { links -> links.mapPreservingCursor { it.folderid } }
            .toObservable()
            .flatMap(
                { folderIds ->
                    if (folderIds.isNotEmpty()) {
                        folderClient.getFolders(folderIds).toObservable()
                    } else {
                        Observable.just(emptyList())
                    }
                },
                { folderIds, folders -> folderIds to folders }
            )
            .map { (folderIds, folders) ->
                val nextCursor = folderIds.getCursor()
                // The cursor taken from the id page is carried onto the mapped entries, and
                // emitLinkedFolders reads it back with getCursor.
                folders.mapWithCursor({ toFolderEntry(it) }, nextCursor)
            }
            .firstOrError()
            .subscribeOn(Schedulers.io())
    }

    fun getFolder(folderGuid: String): Single<FolderEntry> {
        // first() throws when the client returns no folder, and that error is logged by doOnError
        // below.
        return folderClient.getFolders(listOf(folderGuid.toLong()))
            .map {
                it.first()
            }
            .map {
                toFolderEntry(it)
            }.subscribeOn(Schedulers.io()).doOnError {
                AppLogger.errorWithCause(TAG, { "Get folder failed" }, it)
            }
    }

    fun getFolderContents(guid: String): Single<FoldersModel> {
        val subfolders = performOnlineFoldersQuery(guid)
        val subitems = performOnlineItemsQuery(guid)

        // zip subscribes to both queries, and each has its own io subscribeOn. Folders always come
        // before items, and each group is sorted newest first on its own.
        return Single.zip(subfolders, subitems) { folders, items ->
            FoldersModel(
                entries = sortEntries(folders) + sortEntries(items)
            )
        }
    }

    fun getRootFolder(): Single<FolderEntry> {
        // The folder list is flattened and only folders flagged isMagic are kept. The first match
        // is renamed and emitted. If nothing matches, firstOrError signals an error, and because
        // it comes after doOnError, that error is not logged.
        return folderClient.getRootFolder().subscribeOn(Schedulers.io())
            .flatMapObservable { it.toObservable() }
            .filter(Folder::isMagic)
            .map(::toFolderEntry)
            .map { folder -> folder.copy(name = rootFolderNameProvider.invoke()) }
            .doOnError {
                AppLogger.errorWithCause(TAG, { "Root folder query failed" }, it)
            }
            .firstOrError()
    }

    fun getShareLink(folderGuid: String): Single<String> {
        return folderClient.createLink(folderGuid.toLong()).subscribeOn(Schedulers.io())
    }

    fun renameFolder(folderId: Long, folderName: String): Single<RenameFolderResponse> {
        return folderClient.renameFolder(folderId, folderName).subscribeOn(Schedulers.io())
    }

    fun searchRecursiveFolders(searchQuery: String, folderGuid: String): Single<List<FileEntry>> {
        // Errors are logged and still propagated to the subscriber; results are sorted newest
        // first.
        return searchProvider.searchEntries(searchQuery, folderGuid)
            .doOnError {
                AppLogger.errorWithCause(TAG, { "Recursive search failed with exception:" }, it)
            }
            .map { sortItems(it) }
    }

    fun saveMetadata(fileGuid: String, fileName: String, mediaType: String): Completable {
        // The item is updated with the given name and media type, and favorite is passed as null.
        return mediaClient.updateItemFavorite(
            itemId = fileGuid.toLong(),
            mediaType = mediaType,
            name = fileName,
            favorite = null
        ).subscribeOn(Schedulers.io())
    }

    /**
     * Negating the date turns the ascending sortedBy into newest first: dates 5, 9, 7 come out as
     * 9, 7, 5. The sort is stable for equal dates.
     */
    fun sortFolders(folders: List<FolderEntry>) = folders.sortedBy { -it.date }

    fun sortItems(items: List<FileEntry>) = items.sortedBy { -it.date }

    private fun performOnlineFoldersQuery(guid: String): Single<List<FolderEntry>> {
        // guid is parsed while the query is built, so a non-numeric guid throws from getSubfolders
        // or getFolderContents itself.
        return folderClient.listFolder(guid.toLong())
            .subscribeOn(Schedulers.io())
            .map { list ->
                list.map { toFolderEntry(it) }
            }
            .doOnError { AppLogger.errorWithCause(TAG, { "Online query for folders failed" }, it) }
    }

    private fun toFolderEntry(folder: Folder): FolderEntry {
        return FolderEntry(
            id = "folder_${folder.id}",
            name = folder.name,
            date = folder.date,
            folderId = folder.id.toString(),
            isShared = folder.linkid != null,
            expires = folder.expires
        )
    }

    /**
     * Page numbers are fetched in order with 1000 items per page, so page 2 asks for offset 2000.
     * takeUntil keeps the first page whose hasMore is false and then stops the range. reduce
     * concatenates all pages into one list.
     */
    private fun performOnlineItemsQuery(guid: String): Single<List<FileEntry>> {
        return Observable.range(0, Int.MAX_VALUE)
            .subscribeOn(Schedulers.io())
            .map { pageNumber ->
                val pageSize = 1000L
                val skip = pageNumber * pageSize

                mediaClient.getMediaPage(
                    folderId = guid.toLong(),
                    limit = pageSize,
                    offset = skip
                )
            }
            .takeUntil { !it.hasMore() }
            .map { it.media }
            .reduce(emptyList<MediaItem>()) { accumulator, items ->
                accumulator + items
            }
            .map { list ->
                list.map { toItemEntry(it) }
            }
            .doOnError { AppLogger.errorWithCause(TAG, { "Online query for items failed:" }, it) }
    }

    /**
     * mediaType stores the string value of the item's media type enum.
     */
    private fun toItemEntry(item: MediaItem): FileEntry {
        val etag = item.etag ?: System.currentTimeMillis()
            .toString() // Without an etag the current time is used instead
        return FileEntry(
            id = "item_${item.guid}",
            name = item.name,
            date = item.modificationdate,
            mediaType = item.mediatype.value,
            guid = item.guid.toString(),
            size = item.size,
            etag = etag
        )
    }

    /**
     * The loop starts with a null cursor and blocks on each page. It stops when a page is empty or
     * carries no cursor. Any failure drops the folders collected so far and goes to onError.
     */
    private fun emitLinkedFolders(emitter: SingleEmitter<List<FolderEntry>>) {
        try {
            val folders = mutableListOf<FolderEntry>()
            var nextCursor: String? = null
            do {
                val pageFolders = getLinkedFolders(nextCursor).blockingGet()
                folders.addAll(pageFolders)
                nextCursor = pageFolders.getCursor()
            } while (pageFolders.isNotEmpty() && nextCursor != null)
            emitter.onSuccess(folders)
        } catch (e: Throwable) {
            emitter.onError(e)
        }
    }

    /**
     * Uses the same newest-first order as the typed helpers, here over mixed entry kinds.
     */
    fun sortEntries(entries: List<Entry>): List<Entry> {
        return entries.sortedBy { -it.date }
    }

    companion object {
        private const val TAG = "FoldersViewRepository"
    }
}
