/*
 * DeleteFolderResponseHandler uses this when the deleted folder is not the one shown. It emits the
 * reloaded entries of the current path and then the single-folder delete success message key.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal object DeleteSingleFolderEffects :
    Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result.EntriesLoaded(it),
            FoldersViewModel.Result.Message("single_folder_delete_success_message"),
        )
}
