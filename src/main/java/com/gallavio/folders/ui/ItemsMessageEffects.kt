/*
 * After files are moved, reports the reloaded entries under the move action's destination path,
 * then the message key supplied by the caller. The action must be a MoveFilesToFolder, or the cast
 * in apply throws ClassCastException.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal class ItemsMessageEffects(
    private val action: FoldersViewModel.Action,
    private val messageKey: String,
) : Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result
                .FolderLoaded((action as FoldersViewModel.Action.MoveFilesToFolder).toFolderPath, it),
            FoldersViewModel.Result.Message(messageKey),
        )
}
