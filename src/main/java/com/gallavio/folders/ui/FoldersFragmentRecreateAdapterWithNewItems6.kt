/*
 * A predicate that marks a folder entry as selected when the state's selected folder guids contain
 * its folderId.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository

internal class FoldersFragmentRecreateAdapterWithNewItems6(private val state: FoldersViewState) :
    (FoldersViewRepository.FolderEntry) -> Boolean {
    override fun invoke(it: FoldersViewRepository.FolderEntry): Boolean {
        return state.selectedFolderGuids.contains(it.folderId)
    }
}
