/*
 * Does the same conversion as FolderPathMapper, turning a folder entry's name, id and shared flag
 * into a ShowFolder action. The only difference is that it passes true as the second argument to
 * FolderPath.create.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FolderPath
import com.gallavio.folders.FolderPathEntry
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import io.reactivex.rxjava3.functions.Function

internal object RecursiveFolderPathMapper : Function<FolderEntry, FoldersViewModel.Action> {
    override fun apply(it: FolderEntry) =
        FoldersViewModel.Action.ShowFolder(
            FolderPath.create(FolderPathEntry(it.name, it.folderId, it.isShared), true),
        )
}
