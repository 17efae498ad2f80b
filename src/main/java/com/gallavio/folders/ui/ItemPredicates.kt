/*
 * Five yes-or-no checks a caller answers for a file entry: create, delete, rename, search and
 * share.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository

interface ItemPredicates {
    fun canCreate(item: FoldersViewRepository.FileEntry): Boolean
    fun canDelete(item: FoldersViewRepository.FileEntry): Boolean
    fun canRename(item: FoldersViewRepository.FileEntry): Boolean
    fun canSearch(item: FoldersViewRepository.FileEntry): Boolean
    fun canShare(item: FoldersViewRepository.FileEntry): Boolean
}
