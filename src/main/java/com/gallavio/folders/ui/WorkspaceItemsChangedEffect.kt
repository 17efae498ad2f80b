/*
 * Wraps a fresh entry list in a FolderLoaded result for the folderPath of the LoadFolderItems
 * action it holds. It returns that one result directly instead of an Observable.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.Entry
import io.reactivex.rxjava3.functions.Function

internal class WorkspaceItemsChangedEffect(
    private val action: FoldersViewModel.Action,
) : Function<List<Entry>, FoldersViewModel.Result> {
    override fun apply(it: List<Entry>) =
        FoldersViewModel.Result.FolderLoaded(
            (action as FoldersViewModel.Action.LoadFolderItems).folderPath,
            it,
        )
}
