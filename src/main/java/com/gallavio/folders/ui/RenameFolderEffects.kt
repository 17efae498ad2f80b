/*
 * Used when the renamed folder is the one being shown. It reports the reloaded entries under the
 * old path renamed to the action's new folder name, then the rename success message.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal class RenameFolderEffects(
    private val action: FoldersViewModel.Action,
) : Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    /**
     * The cast smart-casts action, which lets action.folderName compile. Any action other than
     * RenameFolder makes apply throw ClassCastException.
     */
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result
                .FolderLoaded((action as FoldersViewModel.Action.RenameFolder).fromPath.renamed(action.folderName), it),
            FoldersViewModel.Result
                .Message("single_folder_rename_success_message"),
        )
}
