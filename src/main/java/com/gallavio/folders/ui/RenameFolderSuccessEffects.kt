/*
 * Used when a folder other than the shown one is renamed. The shown path keeps its name, so only
 * the reloaded entries and the rename success message key are emitted.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal object RenameFolderSuccessEffects :
    Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result.EntriesLoaded(it),
            FoldersViewModel.Result.Message("single_folder_rename_success_message"),
        )
}
