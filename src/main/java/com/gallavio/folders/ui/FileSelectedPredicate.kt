/*
 * Reports a file entry as selected when its guid is in the given view state's selectedFilesGuids.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.FileEntry

class FileSelectedPredicate(
    private val state: FoldersViewState
):(FileEntry) -> Boolean {
    override fun invoke(file: FileEntry): Boolean {
        return state.selectedFilesGuids.contains(file.guid)
    }

}
