/*
 * Reacts to a rename response by reloading the entries of the action's fromPath in both branches.
 * The guid check only decides the results: a renamed path through RenameFolderEffects, or plain
 * entries through RenameFolderSuccessEffects.
 */
package com.gallavio.folders.ui

import com.gallavio.folder.model.RenameFolderResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal class RenameFolderResponseHandler(
    private val action: FoldersViewModel.Action,
    private val viewModel: FoldersViewModel,
) : Function<RenameFolderResponse, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: RenameFolderResponse): Observable<out FoldersViewModel.Result> {
        // Throws ClassCastException unless the action given at construction is a RenameFolder.
        val renameFolder = action as FoldersViewModel.Action.RenameFolder

        // The renamed folder is the one being shown: its path gets the new name
        return if (renameFolder.fromPath.guid() == renameFolder.guid) {
            viewModel
                .loadEntriesForPath(renameFolder.fromPath)
                .flatMap(RenameFolderEffects(action))
        } else {
            viewModel
                .loadEntriesForPath(renameFolder.fromPath)
                .flatMap(RenameFolderSuccessEffects)
        }
    }
}
