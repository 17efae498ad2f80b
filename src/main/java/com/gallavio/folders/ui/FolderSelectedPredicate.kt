/*
 * Reports a folder entry as selected when its folderId is in the given view state's
 * selectedFolderGuids.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.FolderEntry

class FolderSelectedPredicate(
    private val state: FoldersViewState
) : (FolderEntry) -> Boolean {
    override fun invoke(folder: FolderEntry): Boolean {
        return state.selectedFolderGuids.contains(folder.folderId)
    }
}
