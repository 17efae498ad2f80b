/*
 * A predicate that marks a file entry as selected when the state's selected file guids contain its
 * guid.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository

internal class FoldersFragmentRecreateAdapterWithNewItems5(private val state: FoldersViewState) :
    (FoldersViewRepository.FileEntry) -> Boolean {
    override fun invoke(it: FoldersViewRepository.FileEntry): Boolean {
        return state.selectedFilesGuids.contains(it.guid)
    }
}
