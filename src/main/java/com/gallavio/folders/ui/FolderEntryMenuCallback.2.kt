package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository

/**
 * Per-folder checks for entry actions. Whether a folder can be selected also depends on edit mode.
 */
interface FolderEntryMenuCallback {
    fun canOpen(entry: FoldersViewRepository.FolderEntry): Boolean
    fun canSelect(entry: FoldersViewRepository.FolderEntry, editMode: Boolean): Boolean
    fun canDelete(entry: FoldersViewRepository.FolderEntry): Boolean
    fun canRename(entry: FoldersViewRepository.FolderEntry): Boolean
    fun canShare(entry: FoldersViewRepository.FolderEntry): Boolean
}
