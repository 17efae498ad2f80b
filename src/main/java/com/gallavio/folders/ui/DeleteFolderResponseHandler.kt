/*
 * Chooses what to reload after a folder delete response. If the deleted folder's guid matches the
 * guid of the path being shown, it loads the parent path and maps the entries through
 * DeleteSubfolderEffects. Otherwise it reloads the same path and maps them through
 * DeleteSingleFolderEffects.
 */
package com.gallavio.folders.ui

import com.gallavio.folder.model.DeleteFolderResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal class DeleteFolderResponseHandler(
    private val action: FoldersViewModel.Action,
    private val viewModel: FoldersViewModel,
) : Function<DeleteFolderResponse, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: DeleteFolderResponse): Observable<out FoldersViewModel.Result> {
        // Throws ClassCastException unless the action given at construction is a DeleteFolder.
        val deleteFolder = action as FoldersViewModel.Action.DeleteFolder

        // The deleted folder is the one being shown: reload its parent instead
        return if (deleteFolder.fromPath.guid() == deleteFolder.guid) {
            viewModel
                .loadEntriesForPath(deleteFolder.fromPath.pathToParent())
                .flatMap(DeleteSubfolderEffects(action))
        } else {
            viewModel
                .loadEntriesForPath(deleteFolder.fromPath)
                .flatMap(DeleteSingleFolderEffects)
        }
    }
}
