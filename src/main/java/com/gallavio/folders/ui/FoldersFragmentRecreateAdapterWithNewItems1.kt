/*
 * Opens a preview of the tapped file, using the current folder path's guid as the parent id.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository

internal class FoldersFragmentRecreateAdapterWithNewItems1(private val state: FoldersViewState, private val fragment: FoldersFragment) :
    (FoldersViewRepository.FileEntry) -> Unit {
    override fun invoke(it: FoldersViewRepository.FileEntry) {
        // When the current path gives no guid, this emits nothing and no preview opens.
        state.currentPath.guid()?.toLong()?.also { parentGuid ->
            fragment.openItemPreview(it.guid, it.mediaType, parentGuid)
        }
    }
}
