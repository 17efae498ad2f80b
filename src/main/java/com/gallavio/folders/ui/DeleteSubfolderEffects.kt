/*
 * DeleteFolderResponseHandler uses this when the shown folder itself was deleted. It reports the
 * entries as belonging to the parent path, then adds the single-folder delete success message.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal class DeleteSubfolderEffects(
    private val action: FoldersViewModel.Action,
) : Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    /**
     * The action must be a DeleteFolder. pathToParent is taken from the same fromPath the handler
     * loaded from, so the path reported here names the entries that were fetched.
     */
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result
                .FolderLoaded((action as FoldersViewModel.Action.DeleteFolder).fromPath.pathToParent(), it),
            FoldersViewModel.Result
                .Message("single_folder_delete_success_message"),
        )
}
