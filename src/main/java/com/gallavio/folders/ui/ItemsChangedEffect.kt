/*
 * Wraps a fresh entry list in a FolderLoaded result for the path of the ShowFolder action it was
 * built with. It returns a single result, not an Observable.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.Entry
import io.reactivex.rxjava3.functions.Function

internal class ItemsChangedEffect(
    private val action: FoldersViewModel.Action,
) : Function<List<Entry>, FoldersViewModel.Result> {
    override fun apply(it: List<Entry>) =
        FoldersViewModel.Result.FolderLoaded(
            (action as FoldersViewModel.Action.ShowFolder).folderPath,
            it,
        )
}
