/*
 * Produces the same two results as DeleteItemsFromFolderEffects: an EntriesLoaded carrying the
 * reloaded entries, then the multiple-item delete message key. It holds no state of its own.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal object DeleteItemsFromFolderNotifyEffects :
    Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result.EntriesLoaded(it),
            FoldersViewModel.Result.Message("multiple_item_delete_from_folder_success_message"),
        )
}
