/*
 * Contract for looking up file entries by query within one folder, returned as a Single list; the
 * nested EmptySearchRepository object is an implementation that returns no results.
 */
package com.gallavio.folders

import io.reactivex.rxjava3.core.Single

interface SearchRepository {

    fun searchEntries(searchQuery: String, folderGuid: String): Single<List<FoldersViewRepository.FileEntry>>

    /**
     * Ignores query and folder; always wraps an empty list.
     */
    object EmptySearchRepository : SearchRepository {

        override fun searchEntries(searchQuery: String, folderGuid: String): Single<List<FoldersViewRepository.FileEntry>> {
            return Single.just(emptyList())
        }
    }
}
