/*
 * After a folder's link is removed, reports the reloaded entries under the action's path with its
 * shared flag set to false, then the delete-link success message. The action must be an
 * UnshareFolder, or the cast throws ClassCastException.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal class UnshareLinkEffects(
    private val action: FoldersViewModel.Action,
) : Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result
                .FolderLoaded((action as FoldersViewModel.Action.UnshareFolder).fromPath.shared(false), it),
            FoldersViewModel.Result
                .Message("delete_link_from_folder_success_message"),
        )
}
