/*
 * After a link is removed from a folder, wraps the reloaded entries in EntriesLoaded and adds the
 * delete-link success message key. UnshareLinkEffects uses the same key but reports a FolderLoaded
 * path.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal object DeleteLinkEffects :
    Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result.EntriesLoaded(it),
            FoldersViewModel.Result
                .Message("delete_link_from_folder_success_message"),
        )
}
