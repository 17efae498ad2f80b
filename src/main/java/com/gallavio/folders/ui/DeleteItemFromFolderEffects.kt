/*
 * Pairs the reloaded entries with the success message key for removing one item from a folder. No
 * folder path is attached, so the entries go out as EntriesLoaded rather than FolderLoaded.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal object DeleteItemFromFolderEffects :
    Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result.EntriesLoaded(it),
            FoldersViewModel.Result.Message("single_item_delete_from_folder_success_message"),
        )
}
