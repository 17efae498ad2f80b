package com.gallavio.folders

import io.reactivex.rxjava3.core.Single

interface SearchRepository {

    /**
     * The result list is nullable, so callers must handle null as well as empty.
     */
    fun searchEntries(searchQuery: String, folderGuid: String): Single<List<FoldersViewRepository.FileEntry>?>

    /**
     * Ignores query and folder; always wraps an empty list, never null.
     */
    object EmptySearchRepository : SearchRepository {

        override fun searchEntries(searchQuery: String, folderGuid: String): Single<List<FoldersViewRepository.FileEntry>?> {
            return Single.just(emptyList())
        }
    }
}
